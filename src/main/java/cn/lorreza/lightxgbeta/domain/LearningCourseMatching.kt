/*
 * Builds the scope from distinct, non-blank names of courses that are not cancelled, together with
 * the active account and semester.
 */
package cn.lorreza.lightxgbeta.domain

// 学期未确认或没有有效课程名时返回 null。
fun learningCourseScope(p: Preferences, courses: List<Course>): LearningCourseScope? {
    if (!p.semesterConfirmed) return null
    val names = courses
        .filter { !it.cancelled }
        .map { it.name }
        .filter { it.isNotBlank() }
        .distinct()
    if (names.isEmpty()) return null
    return LearningCourseScope(p.activeAccount, p.semester, names)
}
