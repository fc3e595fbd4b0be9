package cn.lorreza.lightxgbeta.domain

data class LearningTodo(
    val id: String,
    val courseId: String,
    val classId: String,
    val courseName: String,
    val title: String,
    val kind: TodoKind,
    val completion: TodoCompletion,
    val url: String,
    val published: Long? = null,
    val deadline: Long? = null,
    val courseStart: String? = null,
    val courseEnd: String? = null,
    val linkedSchoolCourseId: String? = null,
    val expiredBySource: Boolean = false,
    val expiredObservedAt: Long? = null,
    val sourceTerm: String? = null,
    val statusLabel: String = "",
    val availableFrom: Long? = null,
    val availabilityUpdated: Long = 0L,
) {
    // Deadline if known, otherwise the time the source was seen reporting it as expired.
    fun expirationAnchor(): Long? = deadline ?: expiredObservedAt

    fun expired(now: Long): Boolean =
        completion != TodoCompletion.DONE && (expiredBySource || (deadline != null && deadline < now))
}
