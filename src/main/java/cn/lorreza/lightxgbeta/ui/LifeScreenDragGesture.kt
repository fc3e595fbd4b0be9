/*
 * Runs one reorder gesture. It waits for a press and finds the visible feature whose drag handle
 * contains it. It then records the start in shared Compose state: the offset, the grab point, the
 * pointer y and the dragging id. As the pointer moves, it feeds each target offset to moveDrag. At
 * the end it hands the item to the settle animation and saves the order. drag() handles a single
 * gesture, so the caller has to run it once per gesture.
 */
package cn.lorreza.lightxgbeta.ui

import android.view.View
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.layout.LayoutCoordinates
import cn.lorreza.lightxgbeta.data.CampusRepository

internal class LifeScreenDragGesture(
    private val scroll: LazyListState,
    private val positions: Map<String, Animatable<Float, AnimationVector1D>>,
    private val pitch: Float,
    private val view: View,
    private val dropTargets: MutableMap<String, Float>,
    private val listCoordinates: MutableState<LayoutCoordinates?>,
    private val order: MutableState<List<String>>,
    private val handleBounds: Map<String, Rect>,
    private val dragY: MutableFloatState,
    private val grabOffset: MutableFloatState,
    private val pointerWindowY: MutableFloatState,
    private val settlingId: MutableState<String?>,
    private val draggingId: MutableState<String?>,
    private val repo: CampusRepository
) {
    suspend fun AwaitPointerEventScope.drag() {
        // Passing false means the press is seen even if another handler has already consumed it.
        val down = awaitFirstDown(requireUnconsumed = false)
        val coordinates = listCoordinates.value
        val pointerWindow = coordinates
            ?.takeIf { it.isAttached }
            ?.localToWindow(down.position)
        val locked = scroll.featureTopInWindow(pitch, listCoordinates, order)
        val visibleKeys = scroll.layoutInfo.visibleItemsInfo.map { it.key }.toSet()
        // Only a press on the drag handle of a visible feature starts a drag.
        val draggedId = pointerWindow
            ?.takeIf { locked != null }
            ?.let { pointer ->
                order.value.firstOrNull { id ->
                    "feature:$id" in visibleKeys && handleBounds[id]?.contains(pointer) == true
                }
            }
            ?: return
        // These returns cannot fire once draggedId is found, because that needs both values
        // non-null; they only give non-null locals.
        val startWindow = pointerWindow ?: return
        val lockedTop = locked ?: return
        // Consuming the down marks the press as taken, so other pointer handlers checking
        // consumption leave it alone.
        down.consume()
        // Starts from the item's current animated offset if it has one, else its slot, for example
        // index 2 with pitch 80 gives 160.
        dragY.value = positions[draggedId]?.value ?: order.value.indexOf(draggedId) * pitch
        // Keeps the finger's distance from the item top, for example pointer 500, top 200 and
        // offset 160 give 140, so the item does not jump under the finger.
        grabOffset.value = startWindow.y - lockedTop - dragY.value
        pointerWindowY.value = startWindow.y
        settlingId.value = null
        draggingId.value = draggedId
        view.performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS)
        try {
            while (true) {
                val event = awaitPointerEvent()
                // Stops once the original pointer is no longer in the event.
                val change = event.changes.firstOrNull { it.id == down.id } ?: break
                if (change.isConsumed) break
                val localPointer = listCoordinates.value
                // If the list is detached, the drag ends, because window coordinates can no longer
                // be computed.
                val currentPointer = localPointer
                    ?.takeIf { it.isAttached }
                    ?.localToWindow(change.position)
                    ?: break
                pointerWindowY.value = currentPointer.y
                // The top is read again on every move because scrolling can shift it; when it is
                // null, the pointer y is still recorded but the item does not move.
                val currentTop = scroll.featureTopInWindow(pitch, listCoordinates, order)
                if (currentTop != null) {
                    scroll.moveDrag(
                        pitch,
                        view,
                        draggingId,
                        order,
                        dragY,
                        currentPointer.y - currentTop - grabOffset.value
                    )
                }
                // The release event still moves the item before the loop ends.
                val pressed = change.pressed
                change.consume()
                if (!pressed) break
            }
        } finally {
            // Hand the dragged item over to the settle animation and persist the new order.
            dropTargets[draggedId] = dragY.value
            // The finally block runs on release, on a lost pointer and on cancellation alike, so
            // draggingId never stays set after a gesture.
            settlingId.value = draggedId
            draggingId.value = null
            saveOrder(repo, order)
        }
    }
}
