/*
 * Drag handler that adds each horizontal pointer movement to a shared offset and consumes the
 * change.
 */
package cn.lorreza.lightxgbeta.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.positionChange

internal class GestureCompletion(
    private val actionsWidth: Float,
    private val gestureOffset: MutableFloatState,
) : (PointerInputChange) -> Unit {
    override fun invoke(change: PointerInputChange) {
        // The offset is clamped to [-actionsWidth, 0]. With a width of 120, an offset of -100 plus
        // a -50 move gives -120.
        gestureOffset.floatValue = (gestureOffset.floatValue + change.positionChange().x).coerceIn(-actionsWidth, 0f)
        change.consume()
    }
}
