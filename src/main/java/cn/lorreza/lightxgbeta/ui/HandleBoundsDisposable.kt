/*
 * Effect result that removes one id's entry from the shared handle-bounds map on dispose, so stale
 * bounds stop catching drag presses.
 */
package cn.lorreza.lightxgbeta.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.geometry.Rect

class HandleBoundsDisposable(
    private val handleBounds: MutableMap<String, Rect>,
    private val id: String
) : DisposableEffectResult {
    override fun dispose() {
        handleBounds.remove(id)
    }
}
