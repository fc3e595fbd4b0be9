/*
 * Ties a slot to a half-open time window: start included, expiry excluded.
 */
package cn.lorreza.lightxgbeta.domain

import java.time.LocalDateTime

data class WeatherReminderWindow(
    val slot: WeatherReminderSlot,
    val at: LocalDateTime,
    val expiresAt: LocalDateTime,
) {
    fun contains(now: LocalDateTime) = !now.isBefore(at) && now.isBefore(expiresAt)
}
