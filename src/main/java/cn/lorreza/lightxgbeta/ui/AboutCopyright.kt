/*
 * Shows two fixed text lines centered at the bottom of a page, each kept on one line at a shared
 * font size. The composable works out the available width and searches for a font size, using the
 * private fits helper to ask the text measurer whether every line fits. The size it finds styles
 * both Text elements. Letter spacing is zero both when measuring and when drawing, so the measured
 * widths match what is shown.
 */
package cn.lorreza.lightxgbeta.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun AboutCopyright() {
    val lines = listOf(
        "Github ExampleDev版权所有",
        "Copyright© 2026 示例作者(maker.example). All Rights Reserved."
    )
    val density = LocalDensity.current
    val screenWidth = with(density) {
        LocalWindowInfo.current.containerSize.width.toDp()
    }
    val textMeasurer = rememberTextMeasurer()
    val baseStyle = MaterialTheme.typography.bodySmall

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp, bottom = 16.dp),
        contentAlignment = Alignment.Center
    ) {
        // Takes the smaller of the box width and 70% of the window width; a 400dp window with a
        // 380dp constraint gives 280dp.
        val textWidth = minOf(maxWidth, screenWidth * 0.7f)
        // This rounded pixel width is the limit that fits checks, and it keys the remembered
        // search, so a width change runs the search again.
        val textWidthPx = with(density) { textWidth.roundToPx() }
        // Binary search for the largest font size at which every line fits on a single line
        val fontSize = remember(textWidthPx, density, textMeasurer, baseStyle) {
            var low = 1f
            // The search spans 1 to 11 sp, and twelve halvings narrow the gap to 10/4096 sp, about
            // 0.0024. Because low only moves to sizes that fit, the result stays at 1 sp if every
            // size tried fails.
            var high = 11f
            repeat(12) {
                val candidate = (low + high) / 2f
                if (lines.fits(textMeasurer, baseStyle, textWidthPx, candidate)) {
                    low = candidate
                } else {
                    high = candidate
                }
            }
            low.sp
        }
        Column(
            modifier = Modifier.width(textWidth),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            lines.forEach { line ->
                Text(
                    text = line,
                    modifier = Modifier.fillMaxWidth(),
                    color = Color(0xFF808080).copy(alpha = 0.6f),
                    style = baseStyle.copy(
                        fontSize = fontSize,
                        lineHeight = fontSize * 1.4f,
                        letterSpacing = 0.sp,
                        textAlign = TextAlign.Center
                    ),
                    maxLines = 1,
                    softWrap = false
                )
            }
        }
    }
}

/**
 * A line fits when its unwrapped width is at least one pixel under the limit, which leaves a
 * margin for rounding; an empty list counts as fitting.
 */
private fun List<String>.fits(
    textMeasurer: TextMeasurer,
    baseStyle: TextStyle,
    maxWidthPx: Int,
    fontSizeSp: Float
): Boolean = all { line ->
    textMeasurer.measure(
        text = line,
        style = baseStyle.copy(
            fontSize = fontSizeSp.sp,
            letterSpacing = 0.sp
        ),
        maxLines = 1,
        softWrap = false
    ).size.width <= maxWidthPx - 1
}
