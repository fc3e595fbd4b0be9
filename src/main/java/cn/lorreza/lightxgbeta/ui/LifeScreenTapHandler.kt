/*
 * Pointer handler that clears the shared expanded id on any tap in its area; detectTapGestures
 * keeps listening, so every later tap clears it again.
 */
package cn.lorreza.lightxgbeta.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class LifeScreenTapHandler(
    private val expanded: MutableState<String?>
) : PointerInputEventHandler {
    // A tap anywhere collapses the expanded entry.
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = { expanded.value = null })
    }
}
