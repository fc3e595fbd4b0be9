/*
 * Groups a balance, this month's kWh and fee (each nullable), per-day usage and a Long update
 * stamp.
 */
package cn.lorreza.lightxgbeta.domain

data class Electricity(
    val balance: Double?,
    val monthKwh: Double?,
    val monthFee: Double?,
    val days: List<DayUsage>,
    val updated: Long,
)
