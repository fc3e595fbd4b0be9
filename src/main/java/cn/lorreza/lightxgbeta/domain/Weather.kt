/*
 * Immutable weather snapshot for one city: string readings, forecast and history lists, and a
 * numeric updated stamp.
 */
package cn.lorreza.lightxgbeta.domain

data class Weather(
    val city: String,
    val temperature: String,
    val description: String,
    val humidity: String,
    val wind: String,
    val reportTime: String,
    val forecast: List<Forecast>,
    val updated: Long,
    val forecastReportTime: String = "",
    val history: List<Forecast> = emptyList(),
)
