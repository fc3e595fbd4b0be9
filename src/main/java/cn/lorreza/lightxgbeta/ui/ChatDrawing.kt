/*
 * Draws the chat input's layered background and a set of small line icons with Compose.
 * chatInputShadows builds a shadow bitmap and two gradient brushes in the drawWithCache block,
 * then reads focus on each draw to fade the shadow, edge stroke and inner stroke from an idle
 * floor up to full strength. ChatIcon picks a shape by string key; any unknown key draws a circle
 * with a vertical bar and a dot.
 */
package cn.lorreza.lightxgbeta.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import kotlin.math.ceil

/**
 * Because focus.value is read only inside onDrawBehind, a focus change just redraws with the
 * cached bitmap and brushes, while a size change rebuilds them.
 */
fun Modifier.chatInputShadows(
    surface: Color,
    focus: State<Float>
): Modifier = drawWithCache {
    val margin = 12.dp.toPx()
    val radius = 20.dp.toPx()
    // The soft shadow is rendered once into an offscreen bitmap padded by `margin` on every side.
    val shadowBitmap = Bitmap.createBitmap(
        ceil(size.width + margin * 2).toInt().coerceAtLeast(1),
        ceil(size.height + margin * 2).toInt().coerceAtLeast(1),
        Bitmap.Config.ARGB_8888
    )
    // Resolves to the android.graphics.Canvas constructor through its Bitmap argument, so it draws
    // into the offscreen bitmap rather than composing UI.
    val canvas = Canvas(shadowBitmap)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = surface.toArgb()
        // A 5dp blur shifted down 2dp reaches at most 7dp past the shape, which fits inside the
        // 12dp margin, so the shadow is not cut off at the bitmap edge.
        setShadowLayer(5.dp.toPx(), 0f, 2.dp.toPx(), Color(0xFF050504).copy(alpha = 0.28f).toArgb())
    }
    // The shape is offset by margin, so drawing the bitmap at (-margin, -margin) puts it exactly
    // over the layout bounds.
    canvas.drawRoundRect(margin, margin, margin + size.width, margin + size.height, radius, radius, paint)
    shadowBitmap.prepareToDraw()
    val shadowImage = shadowBitmap.asImageBitmap()
    val edge = Brush.verticalGradient(
        listOf(
            Color(0xFF050504).copy(alpha = 0.32f),
            Color.Transparent,
            Color.White.copy(alpha = 0.035f)
        )
    )
    val ambient = Brush.verticalGradient(listOf(Color(0xFF050504).copy(alpha = 0.20f), Color.Transparent))
    onDrawBehind {
        val focused = focus.value
        // Shadow alpha runs from 0.35 at focus 0 to 1.0 at focus 1; at 0.5 it is 0.675.
        drawImage(shadowImage, Offset(-margin, -margin), alpha = 0.35f + focused * 0.65f)
        // The opaque fill covers the shadow inside the shape, so the shadow shows only around the
        // edges.
        drawRoundRect(surface, cornerRadius = CornerRadius(radius))
        // The 2dp stroke is centred on a 1dp inset, so it covers 0 to 2dp from the edge and stays
        // in bounds; the corner radius shrinks by the same inset so the corners stay concentric.
        drawRoundRect(edge, Offset(1.dp.toPx(), 1.dp.toPx()), Size(size.width - 2.dp.toPx(), size.height - 2.dp.toPx()), CornerRadius(radius - 1.dp.toPx()), alpha = 0.25f + focused * 0.75f, style = Stroke(2.dp.toPx()))
        // A 1dp stroke on a 3dp inset spans 2.5 to 3.5dp, just inside the edge stroke; its alpha
        // runs from 0.20 to 1.0.
        drawRoundRect(ambient, Offset(3.dp.toPx(), 3.dp.toPx()), Size(size.width - 6.dp.toPx(), size.height - 6.dp.toPx()), CornerRadius(radius - 3.dp.toPx()), alpha = 0.20f + focused * 0.80f, style = Stroke(1.dp.toPx()))
    }
}

@Composable
fun ChatIcon(kind: String, color: Color, modifier: Modifier, filled: Boolean = false) {
    Canvas(modifier) {
        // Icons are laid out on a 24x24 grid scaled to the canvas.
        val s = size.minDimension / 24f
        // Maps grid units to pixels. minDimension keeps the icon square on a non-square canvas,
        // anchored at the top-left.
        fun p(x: Float, y: Float) = Offset(x * s, y * s)
        fun line(x1: Float, y1: Float, x2: Float, y2: Float) = drawLine(color, p(x1, y1), p(x2, y2), strokeWidth = 1.6f * s, cap = StrokeCap.Round)
        val stroke = Stroke(width = 1.6f * s)
        // Only "like" honours filled; every other shape is stroked at 1.6 grid units.
        when (kind) {
            "attach" -> drawPath(Path().apply { moveTo(17f * s, 8f * s); lineTo(9f * s, 17f * s); cubicTo(5f * s, 21f * s, 1f * s, 16f * s, 5f * s, 12f * s); lineTo(14f * s, 3f * s); cubicTo(20f * s, -2f * s, 26f * s, 5f * s, 21f * s, 10f * s); lineTo(12f * s, 20f * s) }, color, style = stroke)
            "course" -> {
                drawPath(Path().apply { moveTo(2f * s, 8f * s); lineTo(12f * s, 3f * s); lineTo(22f * s, 8f * s); lineTo(12f * s, 13f * s); close() }, color, style = stroke)
                line(6f, 11f, 6f, 17f); line(6f, 17f, 12f, 20f); line(12f, 20f, 18f, 17f); line(18f, 17f, 18f, 11f)
            }
            "expand" -> { line(5f, 9f, 12f, 16f); line(12f, 16f, 19f, 9f) }
            "collapse" -> { line(5f, 15f, 12f, 8f); line(12f, 8f, 19f, 15f) }
            "copy" -> { drawRoundRect(color, p(8f, 8f), Size(12f * s, 13f * s), CornerRadius(2f * s), style = stroke); drawPath(Path().apply { moveTo(5f * s, 16f * s); lineTo(4f * s, 16f * s); lineTo(4f * s, 4f * s); lineTo(16f * s, 4f * s); lineTo(16f * s, 5f * s) }, color, style = stroke) }
            "like" -> drawPath(Path().apply { moveTo(12f * s, 21f * s); cubicTo(5f * s, 16f * s, 1f * s, 12f * s, 3f * s, 7f * s); cubicTo(5f * s, 3f * s, 10f * s, 3f * s, 12f * s, 7f * s); cubicTo(15f * s, 3f * s, 20f * s, 3f * s, 22f * s, 7f * s); cubicTo(24f * s, 12f * s, 19f * s, 17f * s, 12f * s, 21f * s); close() }, color, style = if (filled) Fill else stroke)
            "send" -> { line(12f, 20f, 12f, 4f); line(12f, 4f, 5f, 11f); line(12f, 4f, 19f, 11f) }
            "stop" -> drawRoundRect(color, p(6f, 6f), Size(12f * s, 12f * s), CornerRadius(2f * s))
            "check" -> { line(4f, 12f, 9f, 17f); line(9f, 17f, 20f, 6f) }
            else -> { drawCircle(color, 9f * s, p(12f, 12f), style = stroke); line(12f, 11f, 12f, 17f); drawCircle(color, 0.9f * s, p(12f, 7f)) }
        }
    }
}
