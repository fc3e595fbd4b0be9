/*
 * Pairs the effective course list with an optional pending course list.
 */
package cn.lorreza.lightxgbeta.data

import cn.lorreza.lightxgbeta.domain.Course

internal data class SyncSchoolCoursesMerge(
    val effective: List<Course>,
    val pending: List<Course>?
)
