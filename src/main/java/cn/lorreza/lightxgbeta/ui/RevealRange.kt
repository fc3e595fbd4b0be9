/*
 * A text span with an exclusive end; born holds SystemClock.uptimeMillis at creation.
 */
package cn.lorreza.lightxgbeta.ui

internal data class RevealRange(val start: Int, val end: Int, val born: Long)
