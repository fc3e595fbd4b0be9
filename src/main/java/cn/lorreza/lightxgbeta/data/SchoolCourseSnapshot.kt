/*
 * Holds one term's courses with a list of year strings and an optional semester start.
 */
package cn.lorreza.lightxgbeta.data

import cn.lorreza.lightxgbeta.domain.Course
import cn.lorreza.lightxgbeta.domain.SchoolTerm

data class SchoolCourseSnapshot(
    val term: SchoolTerm,
    val courses: List<Course>,
    val years: List<String>,
    val semesterStart: String?
)
