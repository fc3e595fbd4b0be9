/*
 * Moves id one place later in the shared order and persists it, returning false when no move
 * happens.
 */
package cn.lorreza.lightxgbeta.ui

import androidx.compose.runtime.MutableState
import cn.lorreza.lightxgbeta.data.CampusRepository

internal class MoveDownAction(
    private val id: String,
    private val orderState: MutableState<List<String>>,
    private val draggingIdState: MutableState<String?>,
    private val repo: CampusRepository
) : () -> Boolean {
    override fun invoke(): Boolean {
        val order = orderState.value
        val fromIndex = order.indexOf(id)
        // For order [a, b, c] and id c, fromIndex 2 equals lastIndex 2, so it returns false. It
        // also refuses while a drag is active.
        if (fromIndex < 0 || fromIndex >= order.lastIndex || draggingIdState.value != null) return false

        val newOrder = orderState.value.toMutableList()
        val targetIndex = fromIndex + 1
        // For [a, b, c] and id a, removing index 0 leaves [b, c], and inserting at 1 gives [b, a,
        // c].
        val item = newOrder.removeAt(fromIndex)
        newOrder.add(targetIndex, item)
        orderState.value = newOrder
        saveOrder(repo, orderState)
        return true
    }
}
