/*
 * Turns a long press on a module item's handle in a lazy grid into a drag and then a reorder. Each
 * gesture finds the touched item, publishes a HomeDrag snapshot in dragState and moves its point
 * with the pointer. On a normal release, dropKey picks a target and moveTo applies the new order
 * through changeModules. The lists and the callback are read through State, so each gesture sees
 * current values.
 */
package cn.lorreza.lightxgbeta.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitLongPressOrCancellation
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import cn.lorreza.lightxgbeta.domain.HomeModule

internal suspend fun PointerInputScope.homeDrag(
    enabled: Boolean,
    state: LazyGridState,
    currentModules: State<List<HomeModule>>,
    dragState: MutableState<HomeDrag?>,
    changeModules: State<(List<HomeModule>) -> Unit>,
) {
    if (!enabled) return
    // Sizes are converted to pixels so they compare directly with layoutInfo offsets.
    val handle = 44.dp.toPx()
    val inset = 6.dp.toPx()
    awaitEachGesture {
        val down = awaitFirstDown(requireUnconsumed = false)
        // A drag only starts on the handle centred horizontally near the top of a module item.
        val item = state.layoutInfo.visibleItemsInfo.firstOrNull {
            // Example: at density 3, handle is 132 px and inset is 18 px, so an item at x 0 with
            // width 300 accepts x 84..216 and y from offset+18 to offset+150.
            it.key in currentModules.value.map(HomeModule::name) && down.position.x in
                it.offset.x + it.size.width / 2f - handle / 2f..it.offset.x + it.size.width / 2f +
                handle / 2f && down.position.y in it.offset.y + inset..it.offset.y + inset + handle
        } ?: return@awaitEachGesture
        val module = currentModules.value.firstOrNull { it.name == item.key } ?: return@awaitEachGesture
        // This is null when the pointer lifts or the gesture is cancelled before the long-press
        // timeout, so no drag starts.
        val start = awaitLongPressOrCancellation(down.id) ?: return@awaitEachGesture
        dragState.value = HomeDrag(
            module = module,
            point = start.position,
            grab = start.position - Offset(item.offset.x.toFloat(), item.offset.y.toFloat()),
            width = item.size.width,
            height = item.size.height,
        )
        try {
            // drag returns false on cancellation, which skips the drop.
            val dropped = drag(start.id) {
                dragState.value = dragState.value?.copy(point = it.position)
                it.consume()
            }
            val drag = dragState.value
            (if (dropped && drag != null) dropKey(state, currentModules.value, drag) else null)?.let { key ->
                val modules = currentModules.value
                val from = modules.indexOf(module)
                // "slot:<index>" keys name an insertion index, other keys name the target module.
                if (key.startsWith("slot:")) {
                    val drop = key.substringAfter(':').toInt()
                    // Example: from 1 with slot:4 gives index 3, and from 5 with slot:2 gives 2.
                    moveTo(currentModules.value, changeModules.value, module, drop - if (from < drop) 1 else 0)
                } else {
                    moveTo(currentModules.value, changeModules.value, module, modules.indexOfFirst { it.name == key })
                }
            }
        } finally {
            // This runs even on cancellation, so no stale drag snapshot remains.
            dragState.value = null
        }
    }
}
