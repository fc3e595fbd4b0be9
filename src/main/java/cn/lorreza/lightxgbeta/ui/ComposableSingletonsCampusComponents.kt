/*
 * Provides two shared composable lambdas. One paints a full-size background from a
 * BackgroundFrame, using frame.image when present and otherwise a gradient picked by frame.dark.
 * The other draws a circular outlined box with a centered star glyph.
 */
package cn.lorreza.lightxgbeta.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsCampusComponents {
    /**
     * The image is stretched to the canvas size, truncated to whole pixels, with aspect ratio
     * ignored. For example, a 1080.6 by 2400.2 canvas gives a 1080x2400 destination drawn at low
     * filter quality.
     */
    val backgroundContent: @Composable (BackgroundFrame) -> Unit = { frame: BackgroundFrame ->
        // Fallback gradient, drawn when the frame carries no background image
        val brush = remember(frame.dark) {
            // Keyed on frame.dark, so the brush is rebuilt only when that flag changes, not when
            // only the image changes.
            Brush.verticalGradient(
                if (frame.dark) {
                    // The three stops spread evenly from top to bottom.
                    listOf(
                        Color(0xFF101B2A),
                        Color(0xFF162B32),
                        Color(0xFF151B29)
                    )
                } else {
                    listOf(
                        Color(0xFFE5ECFA),
                        Color(0xFFEDF4EF),
                        Color(0xFFF4EFE9)
                    )
                }
            )
        }
        Canvas(
            modifier = Modifier.fillMaxSize(),
            onDraw = {
                frame.image
                    ?.let { image ->
                        drawImage(
                            image = image,
                            dstSize = IntSize(size.width.toInt(), size.height.toInt()),
                            filterQuality = FilterQuality.Low
                        )
                    }
                    ?: drawRect(brush = brush)
            }
        )
    }

    /**
     * Fills its Box parent and draws a 1 dp circular border in onSurface at 8% alpha around a 30
     * sp glyph. The border color follows the current MaterialTheme.
     */
    val shortcutButtonContent: @Composable BoxScope.() -> Unit = {
        val fullSize: Modifier = Modifier.fillMaxSize()
        Box(
            modifier = fullSize.border(
                width = 1.dp,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f),
                shape = CircleShape
            ),
            contentAlignment = Alignment.Center,
            content = {
                val fontSize: TextUnit = 30.sp
                Text(
                    text = "✦",
                    fontSize = fontSize
                )
            }
        )
    }
}
