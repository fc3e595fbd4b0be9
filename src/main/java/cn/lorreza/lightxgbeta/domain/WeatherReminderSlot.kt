/*
 * Two reminder slots, morning and afternoon, that tag a reminder window.
 */
package cn.lorreza.lightxgbeta.domain

enum class WeatherReminderSlot {
    MORNING,
    AFTERNOON,
}
