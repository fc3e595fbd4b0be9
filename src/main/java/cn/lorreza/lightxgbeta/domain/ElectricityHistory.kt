/*
 * Holds a list of monthly bills, an update timestamp and warning text.
 */
package cn.lorreza.lightxgbeta.domain

data class ElectricityHistory(val months: List<MonthlyBill>, val updated: Long, val warning: String = "")
