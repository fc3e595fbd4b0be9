/*
 * Works out when a day's weather reminders may be shown, keeps a rolling week of daily forecasts,
 * and words a temperature-change notice. windows builds a morning window and, when there is an
 * afternoon course, an afternoon one; activeWindow picks from that list for a given moment.
 * retainHistory uses currentForecast on both the cached and the fresh Weather, and its output is
 * the kind of Forecast pair that temperatureMessage compares.
 */
package cn.lorreza.lightxgbeta.domain

import java.math.BigDecimal
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.abs

object WeatherReminders {
    /**
     * If forecastReportTime does not match this pattern, currentForecast returns null.
     */
    private val reportFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

    fun windows(
        courses: List<Course>,
        date: LocalDate,
        semester: LocalDate?,
    ): List<WeatherReminderWindow> {
        // Without a semester date the list is empty, so the morning window falls back to 10:30 to
        // 12:00 and no afternoon window is added.
        val today = semester?.let { SchoolClock.today(courses, date, it) }.orEmpty()
        val firstMorning =
            today.firstOrNull {
                it.start < LocalTime.NOON
            }
        val firstAfternoon =
            today.firstOrNull {
                // Afternoon means a start from 12:00 up to but not including 18:00, so an entry
                // starting at 18:00 yields no afternoon window.
                it.start >= LocalTime.NOON && it.start < LocalTime.of(18, 0)
            }
        return buildList {
            add(
                WeatherReminderWindow(
                    WeatherReminderSlot.MORNING,
                    firstMorning?.let { date.atTime(it.start).minusMinutes(40) } ?: date.atTime(10, 30),
                    firstMorning?.let { date.atTime(it.start) } ?: date.atTime(LocalTime.NOON),
                ),
            )
            if (firstAfternoon != null) {
                add(
                    WeatherReminderWindow(
                        WeatherReminderSlot.AFTERNOON,
                        date.atTime(firstAfternoon.start).minusMinutes(30),
                        date.atTime(firstAfternoon.start),
                    ),
                )
            }
        }
    }

    fun activeWindow(
        courses: List<Course>,
        now: LocalDateTime,
        semester: LocalDate?,
    ): WeatherReminderWindow? = windows(courses, now.toLocalDate(), semester).firstOrNull { it.contains(now) }

    fun marker(
        account: String,
        city: String,
        slot: WeatherReminderSlot,
    ) = "weather-reminder:$account:$city:${slot.name}"

    fun retainHistory(
        previous: Weather?,
        fresh: Weather,
        today: LocalDate,
    ): List<Forecast> {
        // updated is read as epoch milliseconds in the system time zone.
        val freshTime =
            Instant.ofEpochMilli(fresh.updated)
                .atZone(ZoneId.systemDefault())
                .toLocalDateTime()
        val cached =
            previous?.let {
                val cachedTime =
                    Instant.ofEpochMilli(it.updated)
                        .atZone(ZoneId.systemDefault())
                        .toLocalDateTime()
                // This is the previous Weather's entry for the date of its own update, or null if
                // its report time was unusable.
                currentForecast(it, cachedTime)
            }
        val historical = (previous?.history.orEmpty() + listOfNotNull(cached))
        // The today-only filter applies just to the fresh forecast; history and cached entries go
        // on to the seven-day filter.
        return (historical + listOfNotNull(currentForecast(fresh, freshTime)).filter { it.date == today.toString() })
            .filter { item ->
                val date = runCatching { LocalDate.parse(item.date) }.getOrNull()
                // Keeps entries from six days before today through today; entries whose dates do
                // not parse are dropped.
                date != null && date >= today.minusDays(6) && date <= today
            }
            .associateBy { it.date }
            .values
            .sortedBy { it.date }
    }

    fun currentForecast(
        weather: Weather,
        now: LocalDateTime,
    ) = runCatching { LocalDateTime.parse(weather.forecastReportTime, reportFormat) }
        .getOrNull()
        ?.takeIf {
            val delta = Duration.between(it, now)
            // The report may not be later than now and may be at most 36 hours old; 36 hours
            // passes, 36 hours and one minute fails.
            !delta.isNegative && delta <= Duration.ofHours(36)
        }
        ?.let { weather.forecast.firstOrNull { item -> item.date == now.toLocalDate().toString() } }

    fun temperatureMessage(
        yesterday: Forecast?,
        today: Forecast,
    ): String? {
        // Returns null unless yesterday's date is exactly one day before today's.
        if (
            yesterday == null ||
            runCatching { LocalDate.parse(yesterday.date).plusDays(1).toString() }.getOrNull() != today.date
        ) {
            return null
        }
        // Values that are not numeric, not finite or outside -100 to 70 give null, which drops
        // that comparison.
        fun temperature(value: String?) = value?.toDoubleOrNull()?.takeIf { it.isFinite() && it in -100.0..70.0 }

        fun change(value: Double) =
            "${if (value > 0) "上升" else "下降"}${BigDecimal.valueOf(abs(value)).stripTrailingZeros().toPlainString()}℃"
        val highChange =
            temperature(today.high)?.let { value -> temperature(yesterday.high)?.let { value - it } }
                ?.takeIf { kotlin.math.abs(it) >= 5 }
        val lowChange =
            temperature(today.low)?.let { value -> temperature(yesterday.low)?.let { value - it } }
                ?.takeIf { kotlin.math.abs(it) >= 5 }
        if (highChange == null && lowChange == null) return null
        val changes =
            if (highChange != null && lowChange != null && highChange == lowChange) {
                "最高温、最低温均较昨日预报${change(highChange)}"
            } else {
                listOfNotNull(
                    highChange?.let { "最高温较昨日预报${change(it)}" },
                    lowChange?.let { "最低温较昨日预报${change(it)}" },
                ).joinToString("，")
            }
        val advice =
            when {
                // Opposite directions are checked first; after them both changes share the high's
                // sign, and neither is zero.
                highChange != null && lowChange != null && highChange > 0 && lowChange < 0 -> "白天转暖、早晚转冷，建议分层穿衣"
                highChange != null && lowChange != null && highChange < 0 && lowChange > 0 -> "白天转凉、夜间转暖，请分时调整衣物"
                highChange != null && lowChange != null && highChange < 0 -> "注意添衣保暖"
                highChange != null && lowChange != null -> "可适当减衣，按体感调整"
                highChange != null && highChange < 0 -> "白天注意添衣"
                highChange != null -> "白天可适当减衣，早晚按体感调整"
                // At this point only the low change exists, since the both-null case already
                // returned.
                lowChange!! < 0 -> "早晚注意添衣"
                else -> "早晚较昨日转暖，可按体感调整衣物"
            }
        return "预计今天$changes，$advice。"
    }
}
