/*
 * Records a lesson's date, start time and name, plus a nullable previous time.
 */
package cn.lorreza.lightxgbeta.domain

import java.time.LocalDate
import java.time.LocalTime

data class EarlierLesson(
    val date: LocalDate,
    val start: LocalTime,
    val name: String,
    val previous: LocalTime?,
) {
    /**
     * Joins the date and start time with a slash into one string key.
     */
    val key get() = "$date/$start"
    /**
     * 40 minutes before the start on the same date, so an 08:00 start gives 07:20.
     */
    val alarm get() = date.atTime(start).minusMinutes(40)
}
