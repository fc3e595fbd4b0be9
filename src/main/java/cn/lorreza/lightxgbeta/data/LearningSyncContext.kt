/*
 * Bundles a sync key, school generation and course update counters with the course list and its
 * learning scopes.
 */
package cn.lorreza.lightxgbeta.data

import cn.lorreza.lightxgbeta.domain.Course
import cn.lorreza.lightxgbeta.domain.LearningCourseScope

data class LearningSyncContext(
    val key: String,
    val schoolGeneration: Long,
    val courseUpdated: Long,
    val courses: List<Course>,
    val courseScopes: LearningCourseScope,
)
