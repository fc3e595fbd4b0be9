/*
 * Cleanup returned to a Compose disposable effect that tears down an AlertDialog.
 */
package cn.lorreza.lightxgbeta.ui

import android.app.AlertDialog
import androidx.compose.runtime.DisposableEffectResult

private class NativeStyleDisposable(
    private val releaseBounds: (() -> Unit)?,
    private val dialog: AlertDialog
) : DisposableEffectResult {
    /**
     * Releases bounds first, passes any window to DeveloperWatermark.detach, clears the cancel
     * listener, then dismisses.
     */
    override fun dispose() {
        releaseBounds?.invoke()
        dialog.window?.let(DeveloperWatermark::detach)
        dialog.setOnCancelListener(null)
        dialog.dismiss()
    }
}
