/*
 * Keyed lookups for four academic services: insertion-ordered Chinese display labels and storage
 * table names.
 */
package cn.lorreza.lightxgbeta.domain

object AcademicServices {
    val names = linkedMapOf(
        "grades" to "考试成绩",
        "exam" to "考试安排",
        "selected" to "已选课程",
        "attendance" to "考勤记录",
    )

    /**
     * Shares its keys with names, so either map can be looked up with the same service key.
     */
    val tables = mapOf(
        "grades" to "grades",
        "exam" to "exams",
        "selected" to "selected_courses",
        "attendance" to "attendance",
    )
}
