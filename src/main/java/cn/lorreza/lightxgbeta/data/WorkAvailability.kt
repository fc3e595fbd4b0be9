/*
 * Answer window in epoch milliseconds; a null end means no end time.
 */
package cn.lorreza.lightxgbeta.data

data class WorkAvailability(val start: Long, val end: Long?)
