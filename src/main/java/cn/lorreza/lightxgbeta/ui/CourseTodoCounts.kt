package cn.lorreza.lightxgbeta.ui

/** 单门课程的待办计数；课程未关联时 [work] 与 [exams] 为 null。 */
data class CourseTodoCounts(
    val work: Int?,
    val exams: Int?,
    val matched: Boolean,
    val updated: Long,
)
