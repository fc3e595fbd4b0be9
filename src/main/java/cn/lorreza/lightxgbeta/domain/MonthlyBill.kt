/*
 * Holds one month's kWh and fee totals, per-meter usage and status flags.
 */
package cn.lorreza.lightxgbeta.domain

/**
 * Only month, kwh and fee lack defaults.
 */
data class MonthlyBill(
    val month: String,
    val kwh: Double?,
    val fee: Double?,
    val meters: List<MeterUsage> = emptyList(),
    val available: Boolean = true,
    val detailLoaded: Boolean = false,
    val stale: Boolean = false,
    val checked: Boolean? = null,
    val updated: Long = 0,
    val detailPending: Boolean = false
)
