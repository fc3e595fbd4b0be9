/*
 * One day's forecast, with every field, date included, kept as a plain string.
 */
package cn.lorreza.lightxgbeta.domain

data class Forecast(
    val date: String,
    val day: String,
    val night: String,
    val high: String,
    val low: String,
)
