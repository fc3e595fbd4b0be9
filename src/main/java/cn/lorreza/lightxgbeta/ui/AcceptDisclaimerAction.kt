/*
 * Turns disclaimer acceptance into a plain no-argument callback. The class holds the repository
 * and three UI flags, and each invocation is forwarded to the private function below. That
 * function writes the accepted version and time through the repository.
 */
package cn.lorreza.lightxgbeta.ui

import androidx.compose.runtime.MutableState

import cn.lorreza.lightxgbeta.data.CampusRepository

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

// Saves the acceptance of the current disclaimer version, then closes the disclaimer and the
// refusal dialog.
private fun acceptDisclaimer(
    repo: CampusRepository,
    savingDisclaimer: MutableState<Boolean>,
    showDisclaimer: MutableState<Boolean>,
    confirmRefusal: MutableState<Boolean>,
) {
    // The saving flag is raised before the update starts. invokeOnCompletion lowers it once the
    // returned job finishes for any reason, including failure or cancellation. The two dialog
    // flags are cleared only inside the trailing block handed to update.
    savingDisclaimer.value = true
    repo.update({ it.copy(appDisclaimerVersion = AppDisclaimer.VERSION, appDisclaimerAcceptedAt = System.currentTimeMillis()) }) {
        showDisclaimer.value = false
        confirmRefusal.value = false
    }.invokeOnCompletion { savingDisclaimer.value = false }
}
