/*
 * Pins the id through the repository, then clears the expanded state so any open item closes.
 */
package cn.lorreza.lightxgbeta.ui

import androidx.compose.runtime.MutableState
import cn.lorreza.lightxgbeta.data.CampusRepository

private class PinAction(
    private val repo: CampusRepository,
    private val id: String,
    private val expanded: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        repo.pin(id)
        expanded.value = null
    }
}
