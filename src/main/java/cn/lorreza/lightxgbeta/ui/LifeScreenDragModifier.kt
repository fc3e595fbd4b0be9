/*
 * Pointer input handler that runs reorder drags while sorting mode is on. For each gesture it
 * builds a fresh LifeScreenDragGesture and passes it the same shared state holders. Nothing is
 * kept in the gesture object between gestures. The sorting flag is read only once, when the
 * handler starts. If it later turns false, gestures keep being handled until this handler is
 * restarted.
 */
package cn.lorreza.lightxgbeta.ui

import android.view.View
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.layout.LayoutCoordinates
import cn.lorreza.lightxgbeta.data.CampusRepository

internal class LifeScreenDragModifier(
    private val sorting: MutableState<Boolean>,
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
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Reordering is only possible while sorting mode is on.
        if (!sorting.value) return
        // awaitEachGesture repeats the block, waiting until all pointers are up before starting
        // the next gesture.
        awaitEachGesture {
            with(
                LifeScreenDragGesture(
                    scroll,
                    positions,
                    pitch,
                    view,
                    dropTargets,
                    listCoordinates,
                    order,
                    handleBounds,
                    dragY,
                    grabOffset,
                    pointerWindowY,
                    settlingId,
                    draggingId,
                    repo
                )
            ) {
                // drag is a member extension on AwaitPointerEventScope, so with() supplies the
                // gesture object as its dispatch receiver.
                drag()
            }
        }
    }
}
