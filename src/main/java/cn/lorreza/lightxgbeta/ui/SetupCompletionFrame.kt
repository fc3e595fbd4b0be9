/*
 * Immutable value holding reveal and opacity floats plus covered and finished flags.
 */
package cn.lorreza.lightxgbeta.ui

data class SetupCompletionFrame(
    val reveal: Float,
    val opacity: Float,
    val covered: Boolean,
    val finished: Boolean
)
