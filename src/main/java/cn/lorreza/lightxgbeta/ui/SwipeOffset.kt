/*
 * Shifts content horizontally by the swipe state rounded to whole pixels, read on each call so it
 * tracks the latest drag.
 */
package cn.lorreza.lightxgbeta.ui

import androidx.compose.runtime.State
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

private class SwipeOffset(
    private val swipeState: State<Float>,
) : (Density) -> IntOffset {
    override fun invoke(density: Density): IntOffset {
        return IntOffset(swipeState.value.roundToInt(), 0)
    }
}
