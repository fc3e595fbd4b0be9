/*
 * Decides when and whether to suggest laundry: fixed time windows that survive only if no class
 * overlaps them, a 15-minute active span for each, and a weather test.
 */
package cn.lorreza.lightxgbeta.domain

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime

object LaundryReminders {
    const val MESSAGE = "今天天气不错，但是接下来两天都要下雨，要不现在去洗个衣服？"
    const val MARKER = "laundry-reminder:daily"

    fun windows(courses: List<Course>, date: LocalDate, semester: LocalDate?): List<LocalDateTime> {
        // No semester start, no courses, or a date before the semester gives no windows.
        if (semester == null || courses.isEmpty() || date < semester) return emptyList()
        val sections = SchoolClock.today(courses, date, semester)
        // Each period range maps to a start time and is dropped on any overlap; a class in periods
        // 4–6 removes both 10:30 and 13:30.
        return listOf(3 to 5 to LocalTime.of(10, 30), 6 to 7 to LocalTime.of(13, 30), 8 to 9 to LocalTime.of(15, 30))
            .filter { (range, _) -> sections.none { it.firstPeriod <= range.second && it.lastPeriod >= range.first } }
            .map { (_, time) -> date.atTime(time) }
    }

    fun activeWindow(courses: List<Course>, now: LocalDateTime, semester: LocalDate?) =
        windows(courses, now.toLocalDate(), semester).firstOrNull { now >= it && now < it.plusMinutes(15) }

    fun suitable(weather: Weather, now: LocalDateTime): Boolean {
        val today = WeatherReminders.currentForecast(weather, now)?.day?.trim() ?: return false
        if (today !in setOf("晴", "多云")) return false
        // Needs a clear or cloudy day today, and rain by day or night on each of the next two
        // days; a missing forecast fails the test.
        return (1L..2L).all { days ->
            weather.forecast.firstOrNull { it.date == now.toLocalDate().plusDays(days).toString() }
                ?.let { it.day.contains("雨") || it.night.contains("雨") } == true
        }
    }
}
