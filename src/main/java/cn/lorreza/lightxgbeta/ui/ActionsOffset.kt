/*
 * Computes an x-only pixel offset from the swipe state, read afresh on each call.
 */
package cn.lorreza.lightxgbeta.ui

import androidx.compose.runtime.State
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

private class ActionsOffset(
    private val actionsWidth: Float,
    private val swipeState: State<Float>,
) : (Density) -> IntOffset {
    override fun invoke(density: Density): IntOffset {
        // Width 200 with swipe -200 gives 0; swipe 0 gives 200.
        return IntOffset((actionsWidth + swipeState.value).roundToInt(), 0)
    }
}
