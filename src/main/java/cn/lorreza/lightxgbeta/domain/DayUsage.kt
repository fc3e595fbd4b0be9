/*
 * Pairs a date string with a usage value for that day, which may be null.
 */
package cn.lorreza.lightxgbeta.domain

data class DayUsage(val date: String, val value: Double?)
