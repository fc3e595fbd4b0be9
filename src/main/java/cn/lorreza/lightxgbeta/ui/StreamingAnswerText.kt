/*
 * Draws streamed chat text on a Canvas and fades in each newly added span over 90 ms.
 * RevealHistory turns each new value into ranges with a start, an end and a born time, which is
 * compared against uptime milliseconds. Each range gets a reveal layer built from its glyph path.
 * A frame loop refreshes a shared timestamp while any range is younger than 90 ms. The Canvas
 * draws the settled text with the active ranges cut out, then draws each active layer at its eased
 * progress. Taps on URL annotations are passed to openLink.
 */
package cn.lorreza.lightxgbeta.ui

import android.os.Build
import android.os.SystemClock
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

@Composable
fun StreamingAnswerText(
    value: String,
    style: TextStyle,
    richText: AnnotatedString = value.chatAnnotatedText(),
    openLink: (String) -> Unit = {},
) {
    val density = LocalDensity.current
    val layoutDirection = LocalLayoutDirection.current
    val measurer = rememberTextMeasurer(cacheSize = 2)
    // Kept across recompositions so update can compare each new value against the ones it has
    // already seen.
    val revealHistory = remember { RevealHistory() }
    // Ranges are recomputed only when value changes, so born times stay fixed between frames.
    val ranges = remember(value) { revealHistory.update(value) }
    val easing = remember { CubicBezierEasing(0.215f, 0.61f, 0.355f, 1f) }
    // Holds uptime milliseconds, not nanoseconds, so it can be subtracted directly from
    // range.born.
    val frameNanos = remember { mutableLongStateOf(SystemClock.uptimeMillis()) }
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Coerced to at least 1 so the Constraints maxWidth stays positive when the box has zero
        // width.
        val widthPx = with(density) { maxWidth.roundToPx() }.coerceAtLeast(1)
        val textLayout = remember(richText, widthPx, style, density, layoutDirection) {
            measurer.measure(
                text = richText,
                style = style.copy(lineBreak = LineBreak.Simple),
                constraints = Constraints(maxWidth = widthPx),
            )
        }
        val offsetPx = with(density) { 6.dp.toPx() }
        val layers = remember(textLayout, ranges, offsetPx, density, layoutDirection) {
            ranges.map { range ->
                val path = textLayout.getPathForRange(range.start, range.end)
                // On API 31 and later the native layer is used, and it also receives the 6 dp
                // offset. Older versions fall back to the alpha layer.
                val layer: RevealLayer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    NativeRevealLayer(textLayout, path, offsetPx, density, layoutDirection)
                } else {
                    AlphaRevealLayer(textLayout, path)
                }
                range to layer
            }
        }
        // Closes every layer when the list is replaced or leaves composition.
        DisposableEffect(layers) { onDispose { layers.forEach { (_, layer) -> layer.close() } } }
        // Keep ticking every frame while any range is still within its 90 ms reveal window.
        LaunchedEffect(layers) {
            // Takes one tick before the check, so that ranges born just now count as active.
            withFrameNanos { frameNanos.longValue = SystemClock.uptimeMillis() }
            while (ranges.any { frameNanos.longValue - it.born < 90 }) {
                withFrameNanos { frameNanos.longValue = SystemClock.uptimeMillis() }
            }
            layers.forEach { (_, layer) -> layer.close() }
        }
        val currentOpenLink = rememberUpdatedState(openLink)
        // The tap detector is attached only when the text holds at least one URL annotation.
        val interactiveModifier = if (richText.getStringAnnotations("URL", 0, richText.length).isEmpty()) Modifier else {
            Modifier.pointerInput(textLayout, richText) {
                detectTapGestures { position ->
                    val offset = textLayout.getOffsetForPosition(position)
                    // A zero-width query at the tapped offset finds the annotation that covers
                    // that character.
                    richText.getStringAnnotations("URL", offset, offset).firstOrNull()?.let { currentOpenLink.value(it.item) }
                }
            }
        }
        Canvas(
            Modifier
                .fillMaxWidth()
                .height(with(density) { textLayout.size.height.toDp() })
                .then(interactiveModifier)
                .semantics { text = AnnotatedString(value) },
        ) {
            // The value is floored at 16 ms before now, so time still advances after the loop
            // stops. For example, with born 1000, a stuck state of 1050 and now 1200, frame is
            // 1184 and the range counts as settled.
            val frame = maxOf(frameNanos.longValue, SystemClock.uptimeMillis() - 16L)
            val active = layers.filter { (range, _) -> frame - range.born < 90 }
            if (active.isEmpty()) { drawText(textLayout); return@Canvas }
            val settled = Path(); active.forEach { (range, _) -> settled.addPath(textLayout.getPathForRange(range.start, range.end)) }
            // The Difference clip draws all text except the active ranges, which their layers draw
            // instead.
            clipPath(settled, ClipOp.Difference) { drawText(textLayout) }
            active.forEach { (range, layer) ->
                val progress = ((frame - range.born).toFloat() / 90f).coerceIn(0f, 1f)
                layer.draw(this, easing.transform(progress))
            }
        }
    }
}
