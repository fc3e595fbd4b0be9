/*
 * Moves one id a single place earlier in the observable order list and persists the result,
 * reporting whether anything changed.
 */
package cn.lorreza.lightxgbeta.ui

import androidx.compose.runtime.MutableState
import cn.lorreza.lightxgbeta.data.CampusRepository

internal class MoveUpAction(
    private val id: String,
    private val order: MutableState<List<String>>,
    private val draggingId: MutableState<String?>,
    private val repo: CampusRepository,
) : () -> Boolean {
    override fun invoke(): Boolean {
        val index = order.value.indexOf(id)
        // Refused at the top, when the id is absent (index -1), or while a drag is active.
        if (index <= 0 || draggingId.value != null) return false
        val next = order.value.toMutableList().also { it.add(index - 1, it.removeAt(index)) }
        order.value = next
        saveOrder(repo, order)
        return true
    }
}
