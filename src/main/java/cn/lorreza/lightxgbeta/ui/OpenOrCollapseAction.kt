/*
 * Toggle action: if any item is expanded it collapses it, whichever id that is; otherwise it opens
 * this id through the callback.
 */
package cn.lorreza.lightxgbeta.ui

import androidx.compose.runtime.MutableState

internal class OpenOrCollapseAction(
    private val open: (String) -> Unit,
    private val id: String,
    private val expanded: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        if (expanded.value != null) expanded.value = null
        else open(id)
    }
}
