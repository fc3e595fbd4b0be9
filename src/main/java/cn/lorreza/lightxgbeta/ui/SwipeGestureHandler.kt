/*
 * Turns a mostly horizontal drag on a row into an open or closed actions state. Once the
 * thresholds pass, gestureOffset is seeded from the swipe state and swiping is set;
 * DragCompletionHandler then moves the offset until release, when the id is expanded or cleared
 * depending on the distance.
 */
package cn.lorreza.lightxgbeta.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.horizontalDrag
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChange
import kotlin.math.abs

private class SwipeGestureHandler(
    private val id: String,
    private val swipeState: State<Float>,
    private val actionsWidth: Float,
    private val expanded: MutableState<String?>,
    private val gestureOffset: MutableFloatState,
    private val swiping: MutableState<Boolean>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // Still starts when a child already consumed the down event.
            val down = awaitFirstDown(requireUnconsumed = false)
            val totalSlop = viewConfiguration.touchSlop
            // Only take over once the single pointer has moved deliberately and mostly horizontally.
            while (true) {
                val event = awaitPointerEvent()
                val change = event.changes.firstOrNull { it.id == down.id } ?: return@awaitEachGesture
                if (!change.pressed || change.isConsumed) return@awaitEachGesture
                if (event.changes.count { it.pressed } > 1) return@awaitEachGesture
                val delta = change.position - down.position
                val dx = abs(delta.x)
                val dy = abs(delta.y)
                // Vertical movement beyond slop abandons the gesture for good.
                if (dy > totalSlop) return@awaitEachGesture
                // A left drag, or any drag on the row that is already open, may start a swipe.
                val wantsOpen = delta.x < 0f || expanded.value == id
                // Wait for 180 ms and for dx above both 1.5x slop and 1.8x dy; with slop 8, dx 12
                // fails, while dx 20 with dy 5 passes.
                if (change.uptimeMillis - down.uptimeMillis < 180L ||
                    !wantsOpen ||
                    dx <= totalSlop * 1.5f ||
                    dx <= dy * 1.8f
                ) continue
                change.consume()
                // Seeds the drag from the current position, so an open row starts at -width.
                gestureOffset.floatValue = swipeState.value
                swiping.value = true
                if (expanded.value != id) expanded.value = null
                break
            }
            try {
                val completed = horizontalDrag(
                    pointerId = down.id,
                    onDrag = DragCompletionHandler(actionsWidth, gestureOffset),
                )
                // A cancelled drag keeps expanded as it was.
                if (completed) {
                    // Open when dragged beyond 35% of the width; width 200 needs an offset under
                    // -70.
                    expanded.value =
                        if (gestureOffset.floatValue < -actionsWidth * 0.35f) id else null
                }
            } finally {
                // Cleared even on cancellation, so swiping never stays set after the gesture.
                swiping.value = false
            }
        }
    }
}

// Moves the row with the drag, between fully open (-width) and closed (0).
private class DragCompletionHandler(
    private val actionsWidth: Float,
    private val gestureOffset: MutableFloatState,
) : (PointerInputChange) -> Unit {
    override fun invoke(change: PointerInputChange) {
        // From -190 with width 200, a -30 move clamps to -200.
        gestureOffset.floatValue = (gestureOffset.floatValue + change.positionChange().x).coerceIn(-actionsWidth, 0f)
        change.consume()
    }
}
