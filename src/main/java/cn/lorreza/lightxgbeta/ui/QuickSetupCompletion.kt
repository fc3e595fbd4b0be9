/*
 * Plays a full-screen circle that grows from a given point until it covers the screen, then fades
 * it out, while swallowing back presses and touches. A pure function maps elapsed milliseconds to
 * a frame holding the radius fraction, opacity and covered/finished flags. A frame loop writes the
 * elapsed time into shared state, and the Canvas reads that state to redraw. The home callback
 * runs when the circle first covers the screen, and the finished callback runs after the loop ends
 * or is cancelled.
 */
package cn.lorreza.lightxgbeta.ui

import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import kotlin.math.hypot

// Reveal runs over the first 900 ms; the fade-out runs from 1200 ms to 3000 ms.
internal fun setupCompletionFrame(elapsedMs: Long): SetupCompletionFrame {
    // At 450 ms the reveal progress is 0.5, so reveal is 1 - 0.5³ = 0.875: a cubic ease-out that
    // starts fast and slows down.
    val revealProgress = (elapsedMs / 900f).coerceIn(0f, 1f)
    // The fade uses smoothstep: at 2100 ms the progress is 0.5, so opacity is 1 - 0.25 × 2 = 0.5.
    val fadeProgress = ((elapsedMs - 1200L) / 1800f).coerceIn(0f, 1f)
    val remaining = 1f - revealProgress
    return SetupCompletionFrame(
        reveal = 1f - remaining * remaining * remaining,
        opacity = 1f - fadeProgress * fadeProgress * (3f - 2f * fadeProgress),
        covered = elapsedMs >= 900L,
        finished = elapsedMs >= 3000L
    )
}

@Composable
fun QuickSetupCompletion(
    origin: Offset,
    color: Color,
    home: () -> Unit,
    finished: () -> Unit
) {
    // rememberUpdatedState lets the long-running effect call the latest lambdas without restarting
    // the effect.
    val currentCoveredHome by rememberUpdatedState(home)
    val currentFinished by rememberUpdatedState(finished)
    val elapsedMs = remember { mutableLongStateOf(0L) }

    // The empty handler consumes back presses so the animation cannot be interrupted.
    BackHandler { }
    LaunchedEffect(Unit) {
        val startedAt = SystemClock.elapsedRealtime()
        var coveredHomeEmitted = false
        try {
            withFrameNanos { }
            while (true) {
                val elapsed = SystemClock.elapsedRealtime() - startedAt
                elapsedMs.longValue = elapsed
                val frame = setupCompletionFrame(elapsed)
                // The flag keeps the home callback from running again on later frames, since
                // covered stays true after 900 ms.
                if (frame.covered && !coveredHomeEmitted) {
                    currentCoveredHome()
                    coveredHomeEmitted = true
                }
                if (frame.finished) break
                withFrameNanos { }
            }
        } finally {
            // Always navigate home and report completion, even if the animation is cancelled.
            if (!coveredHomeEmitted) currentCoveredHome()
            currentFinished()
        }
    }
    Canvas(
        modifier = Modifier
            .fillMaxSize()
            .clearAndSetSemantics { contentDescription = "正在返回首页" }
            .pointerInput(Unit) {
                // Consuming every pointer change blocks touches from reaching content underneath.
                awaitPointerEventScope {
                    while (true) awaitPointerEvent().changes.forEach { it.consume() }
                }
            }
    ) {
        // Clamping keeps the centre on screen even if origin lies outside the canvas.
        val safeOrigin = Offset(origin.x.coerceIn(0f, size.width), origin.y.coerceIn(0f, size.height))
        // The distance to the farthest corner, plus 2 px, lets the circle fully cover the edges
        // when reveal reaches 1.
        val farthestDistance = maxOf(
            hypot(safeOrigin.x.toDouble(), safeOrigin.y.toDouble()),
            hypot((size.width - safeOrigin.x).toDouble(), safeOrigin.y.toDouble()),
            hypot(safeOrigin.x.toDouble(), (size.height - safeOrigin.y).toDouble()),
            hypot((size.width - safeOrigin.x).toDouble(), (size.height - safeOrigin.y).toDouble())
        ).toFloat() + 2f
        val frame = setupCompletionFrame(elapsedMs.longValue)
        drawCircle(
            color = color.copy(alpha = frame.opacity),
            radius = farthestDistance * frame.reveal,
            center = safeOrigin
        )
    }
}
