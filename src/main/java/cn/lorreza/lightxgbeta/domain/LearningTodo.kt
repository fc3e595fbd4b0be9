package cn.lorreza.lightxgbeta.domain

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime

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

    /**
     * A DONE item is never expired; otherwise the source flag or a deadline strictly before now is
     * enough.
     */
    fun expired(now: Long): Boolean =
        completion != TodoCompletion.DONE && (expiredBySource || (deadline != null && deadline < now))
}

/**
 * Without a confirmed, parseable semester both bounds are null. Each non-cancelled course's last
 * occurrence is searched over 60 weeks from the Monday of the start week, and the latest date plus
 * three weeks becomes the end; for example, a final class on Friday gives an end three weeks after
 * that Friday.
 */
fun learningTerm(p: Preferences, courses: List<Course>): LearningTerm = if (!p.semesterConfirmed) LearningTerm(null, null) else runCatching { LocalDate.parse(p.semester) }.getOrNull()?.let { start ->
    val first = start.with(DayOfWeek.MONDAY)
    LearningTerm(start, courses.asSequence().filterNot { it.cancelled }.mapNotNull { c ->
        (1..60).asSequence().map { week -> first.plusWeeks(week - 1L).plusDays(c.weekday - 1L) }.filter { it >= start && c.occurs(it, start) }.lastOrNull()
    }.maxOrNull()?.plusWeeks(3), p.schoolTerms[p.activeAccount]?.key, learningCourseScope(p, courses))
} ?: LearningTerm(null, null)

/**
 * Before the semester is confirmed, this is shown only when there are no courses.
 */
fun showLearningOnHome(p: Preferences, courses: List<Course>, now: LocalDateTime): Boolean {
    if (SchoolClock.isMeal(now.toLocalTime())) return false
    if (!p.semesterConfirmed) return courses.isEmpty()
    val start = runCatching { LocalDate.parse(p.semester) }.getOrNull() ?: return false
    // True on days with no events, or once the latest event end has passed.
    return SchoolClock.today(courses, now.toLocalDate(), start).let { events ->
        events.isEmpty() || now.toLocalTime() >= events.maxOf { it.end }
    }
}

/**
 * An item is history only when term.history returns exactly true, so null counts as current;
 * course keys read courseId:classId.
 */
fun learningRows(
    items: List<LearningTodo>,
    term: LearningTerm,
    filter: TodoFilter,
    sort: TodoSort,
    history: Boolean,
    course: String?,
    now: Long
) = items.filter { item ->
    (term.history(item) == true) == history && (course == null || "${item.courseId}:${item.classId}" == course) && when (filter) {
        TodoFilter.ALL -> true
        TodoFilter.EXPIRED -> item.expired(now)
        TodoFilter.EXAM -> item.kind == TodoKind.EXAM
        TodoFilter.WORK -> item.kind == TodoKind.WORK
    }
}.filter {
    // Expired items stay listed for up to 7 days past their expiration anchor.
    history || filter == TodoFilter.EXPIRED || !it.expired(now) || (it.expirationAnchor()?.let { anchor -> now - anchor <= 604800000L } ?: true)
}
    .sortedWith(compareBy<LearningTodo> { it.completion == TodoCompletion.DONE }.thenBy {
        // Not-done items sort before done ones. DEADLINE puts the earliest deadline first, while
        // other sorts negate published so the newest comes first; missing values sort last in both
        // cases.
        if (sort == TodoSort.DEADLINE) it.deadline ?: Long.MAX_VALUE else it.published?.let { published -> -published } ?: Long.MAX_VALUE
    }.thenBy { it.title }.thenBy { it.id })
