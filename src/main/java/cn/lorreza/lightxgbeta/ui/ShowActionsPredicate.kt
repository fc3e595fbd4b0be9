/*
 * Returns true only when not sorting and either a swipe is in progress or the offset is past -0.5;
 * for example, an idle offset of -0.6 shows the actions and -0.4 hides them.
 */
package cn.lorreza.lightxgbeta.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class ShowActionsPredicate(
    private val swipeState: State<Float>,
    private val sortingState: MutableState<Boolean>,
    private val swipingState: MutableState<Boolean>
) : () -> Boolean {
    override fun invoke(): Boolean = !sortingState.value && (swipingState.value || swipeState.value < -0.5f)
}
