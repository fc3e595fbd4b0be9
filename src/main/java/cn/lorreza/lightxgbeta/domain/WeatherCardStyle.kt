/*
 * Three weather card styles, each carrying a fixed Chinese label string.
 */
package cn.lorreza.lightxgbeta.domain

enum class WeatherCardStyle(val label: String) {
    CLASSIC("传统样式"),
    MODERN("新样式"),
    PHOTO("新样式+"),
}
