package cn.lorreza.lightxgbeta.domain

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

data class LearningTerm(
    val start: LocalDate?,
    val end: LocalDate?,
    val key: String? = null,
    val courseScope: LearningCourseScope? = null,
) {
    fun history(item: LearningTodo): Boolean? {
        val listedCourse = courseScope?.matches(item.courseName)
        if (listedCourse == false) return true
        if (start == null || end == null) return null
        val time = item.deadline ?: item.published
        val anchor = time?.let { Instant.ofEpochMilli(it).atZone(ZoneId.of("Asia/Shanghai")).toLocalDate() }
        if (anchor != null) return anchor < start || anchor > end
        if (listedCourse == true) return false
        if (key != null && item.sourceTerm != null) return item.sourceTerm != key
        // Unparsable ISO dates are treated as absent rather than failing.
        val courseStart = item.courseStart?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        val courseEnd = item.courseEnd?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        return when {
            // A course ending before the term or starting after it is history. Only a course fully
            // inside the range counts as current by dates.
            courseEnd != null && courseEnd < start -> true
            courseStart != null && courseStart > end -> true
            courseStart != null && courseEnd != null &&
                courseStart >= start && courseEnd <= end -> false
            listedCourse == true -> false
            else -> null
        }
    }
}
