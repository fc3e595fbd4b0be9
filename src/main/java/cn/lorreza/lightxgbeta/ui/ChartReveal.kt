package cn.lorreza.lightxgbeta.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned

class ChartReveal(private val intervalMs: Long) {
    val elapsed = mutableLongStateOf(0L)
    var visible by mutableStateOf(false)

    // Visible once it has width on screen and enough of its height shown
    val visibilityModifier: Modifier = Modifier.onGloballyPositioned { coords ->
        val b = coords.boundsInWindow()
        val w = b.right - b.left
        val h = b.bottom - b.top
        // Window bounds are clipped but size is not: a 400 px chart needs 24 px shown, a 100 px
        // chart 10 px.
        visible = w > 0f && h >= minOf(24f, coords.size.height * 0.10f) && coords.size.height > 0
    }

    /**
     * Each bar's progress comes from the shared elapsed time and its index.
     */
    fun progress(index: Int): Float = chartBarProgress(elapsed.longValue, index, intervalMs)
}
