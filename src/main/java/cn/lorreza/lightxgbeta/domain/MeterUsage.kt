/*
 * Pairs a meter name with its kWh use and fee, both nullable.
 */
package cn.lorreza.lightxgbeta.domain

data class MeterUsage(val name: String, val kwh: Double?, val fee: Double?)
