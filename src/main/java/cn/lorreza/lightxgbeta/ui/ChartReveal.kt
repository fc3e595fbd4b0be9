/*
 * Drives a staggered grow-in animation for chart bars. ChartReveal holds the elapsed milliseconds
 * and whether the chart is on screen, and rememberChartReveal advances that time frame by frame
 * only while the chart is visible and the host lifecycle is resumed. Each bar reads
 * progress(index), which starts the bar one interval after the previous one. Pausing keeps the
 * elapsed time, so a resumed run continues from where it stopped.
 */
package cn.lorreza.lightxgbeta.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ChartReveal(private val intervalMs: Long) {
    val elapsed = mutableLongStateOf(0L)
    var visible by mutableStateOf(false)

    // Visible once it has width on screen and enough of its height shown
    val visibilityModifier: Modifier = Modifier.onGloballyPositioned { coords ->
        val b = coords.boundsInWindow()
        val w = b.right - b.left
        val h = b.bottom - b.top
        // The shown height must reach 24 px or 10% of the full height, whichever is smaller; a 100
        // px chart needs 10 px.
        visible = w > 0f && h >= minOf(24f, coords.size.height * 0.10f) && coords.size.height > 0
    }

    fun progress(index: Int): Float = chartBarProgress(elapsed.longValue, index, intervalMs)
}

internal fun chartBarProgress(
    elapsedMs: Long,
    index: Int,
    intervalMs: Long,
    growMs: Long = 240L,
): Float {
    // A cubic ease-out over 240 ms; with a 60 ms interval, bar 2 at 240 ms has raw 0.5 and returns
    // 0.875.
    val raw = ((elapsedMs - index * intervalMs).toFloat() / growMs).coerceIn(0f, 1f)
    return 1f - (1f - raw).let { it * it * it }
}

@Composable
internal fun rememberChartReveal(
    count: Int,
    intervalMs: Long,
): ChartReveal {
    // A new count or interval gives a fresh reveal, so the animation starts again from zero.
    val reveal = remember(count, intervalMs) { ChartReveal(intervalMs) }
    // If the context is not a LifecycleOwner, lifecycleResumed stays false and the bars never
    // start growing.
    val lifecycleOwner = LocalContext.current as? LifecycleOwner
    val lifecycle = lifecycleOwner?.lifecycle
    val lifecycleResumed = remember(lifecycle) {
        mutableStateOf(lifecycle?.currentState?.isAtLeast(Lifecycle.State.RESUMED) == true)
    }
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, _ ->
            lifecycleResumed.value = lifecycle?.currentState?.isAtLeast(Lifecycle.State.RESUMED) == true
        }
        lifecycle?.addObserver(observer)
        onDispose { lifecycle?.removeObserver(observer) }
    }

    LaunchedEffect(reveal, reveal.visible, lifecycleResumed.value) {
        // The last bar starts at (count - 1) * intervalMs and grows for 240 ms, matching growMs; 5
        // bars at 60 ms give 480 ms.
        val totalMs = (count - 1).coerceAtLeast(0) * intervalMs + 240L
        if (!reveal.visible || !lifecycleResumed.value || count == 0 || reveal.elapsed.longValue >= totalMs) return@LaunchedEffect

        // Advance the elapsed time frame by frame until every bar has finished growing.
        val startMs = reveal.elapsed.longValue
        // The first frame sets the time base, so elapsed continues from startMs instead of jumping
        // ahead by the paused time.
        val startNanos = withFrameNanos { it }
        while (reveal.elapsed.longValue < totalMs) {
            withFrameNanos { nanos ->
                reveal.elapsed.longValue = minOf(startMs + (nanos - startNanos) / 1_000_000L, totalMs)
            }
        }
    }

    return reveal
}
