/*
 * Immutable snapshot of quick-setup progress; the defaults describe a flow that is offered but not
 * yet started, with every set and string empty.
 */
package cn.lorreza.lightxgbeta.domain

data class QuickSetupState(
    val offered: Boolean = true,
    val started: Boolean = false,
    val finished: Boolean = false,
    val selected: Set<String> = emptySet(),
    val completed: Set<String> = emptySet(),
    val skipped: Set<String> = emptySet(),
    val current: String = "",
    val powerConfirmed: Boolean = false,
    val appTests: Set<String> = emptySet(),
    val pendingTest: String = ""
)
