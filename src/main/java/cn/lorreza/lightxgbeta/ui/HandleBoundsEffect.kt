/*
 * Disposable-effect body that sets nothing up on start. When the effect leaves composition, it
 * removes this id's entry from the shared handle-bounds map.
 */
package cn.lorreza.lightxgbeta.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.geometry.Rect

internal class HandleBoundsEffect(
    private val handleBounds: MutableMap<String, Rect>,
    private val id: String,
) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(disposableEffect: DisposableEffectScope): DisposableEffectResult {
        return disposableEffect.onDispose {
            handleBounds.remove(id)
        }
    }
}
