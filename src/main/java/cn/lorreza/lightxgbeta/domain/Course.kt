/*
 * Describes one course and works out which dates it meets on. occurs() turns a date into a 1-based
 * teaching week, then checks cancellation, weekday, week range, explicit weeks and odd/even mode.
 * start and end take the clock times of the first and last period from SchoolClock.periods.
 */
package cn.lorreza.lightxgbeta.domain

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.UUID

data class Course(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val teacher: String = "",
    val room: String = "",
    val weekday: Int = 1,
    val firstPeriod: Int = 1,
    val lastPeriod: Int = 2,
    val firstWeek: Int = 1,
    val lastWeek: Int = 20,
    val weekMode: Int = 0,
    val weeks: Set<Int> = emptySet(),
    val weekRange: String = "",
    val cancelled: Boolean = false,
    val unpaid: Boolean = false,
) {
    /**
     * True only when the trimmed room equals a fixed label.
     */
    val isNonClassroom get() = room.trim() == "非课堂教学"

    fun occurs(date: LocalDate, semesterStart: LocalDate): Boolean {
        // 1-based teaching week, counted from the Monday of the semester's first week
        val week = ChronoUnit.WEEKS.between(semesterStart.with(DayOfWeek.MONDAY), date.with(DayOfWeek.MONDAY)).toInt() + 1
        // An empty weeks set disables the explicit-week filter; weekMode 1 keeps odd weeks and 2
        // keeps even ones, so week 3 fails mode 2 (1 vs 0).
        return !cancelled && date.dayOfWeek.value == weekday && week <= lastWeek && firstWeek <= week && (weeks.isEmpty() || weeks.contains(week)) && (weekMode == 0 || week % 2 == weekMode % 2)
    }

    /**
     * Periods are 1-based, so firstPeriod 1 reads entry 0.
     */
    val start get() = SchoolClock.periods[firstPeriod - 1].first
    val end get() = SchoolClock.periods[lastPeriod - 1].second
}
