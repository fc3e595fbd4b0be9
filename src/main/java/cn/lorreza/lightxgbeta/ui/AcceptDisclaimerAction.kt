package cn.lorreza.lightxgbeta.ui

import androidx.compose.runtime.MutableState

import cn.lorreza.lightxgbeta.data.CampusRepository

/**
 * Wraps acceptDisclaimer as a plain callback that holds the repository and the three dialog states
 * passed to it.
 */
internal class AcceptDisclaimerAction(
    private val repo: CampusRepository,
    private val savingDisclaimer: MutableState<Boolean>,
    private val showDisclaimer: MutableState<Boolean>,
    private val confirmRefusal: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        acceptDisclaimer(repo, savingDisclaimer, showDisclaimer, confirmRefusal)
    }
}
