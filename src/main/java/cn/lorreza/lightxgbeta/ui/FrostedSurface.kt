/*
 * Content wrapped with recordBackdrop is recorded into its source's graphics layer while its root
 * position is saved in the source. FrostedSurface redraws every source into one offscreen layer,
 * shifted by its offset from the surface, shrunk by the resolution scale and blurred, then
 * stretches that layer back over its own bounds behind a translucent surface tint. A source shows
 * up only once it has been recorded and positioned, and below Android S only the tint is drawn.
 */
package cn.lorreza.lightxgbeta.ui

import android.os.Build
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.ceil

/**
 * With the empty default, FrostedSurface skips the blur pass and draws only the tint unless
 * sources are passed or provided.
 */
val LocalBackdropSources = staticCompositionLocalOf<List<BackdropSource>> { emptyList() }

/** 创建一个本地背景采样源，通常挂到 root 或独立采样 Surface 上。 */
@Composable
fun rememberBackdrop(): BackdropSource {
    val layer = rememberGraphicsLayer()
    // Keyed on the layer so the same source instance survives recomposition.
    return remember(layer) { BackdropSource(layer) }
}

/**
 * 把所修饰的内容录制到 source 的图层并同时自绘，同时记录其在 root 中的位置。
 */
fun Modifier.recordBackdrop(source: BackdropSource): Modifier = this
    .onGloballyPositioned { source.origin = it.positionInRoot() }
    .drawWithContent {
        // The content is drawn once into the layer and the layer is then drawn here, so the
        // content stays visible while being captured.
        source.layer.record { this@drawWithContent.drawContent() }
        drawLayer(source.layer)
    }

/**
 * 低分辨率离屏模糊。默认采用 *0.5 降采样，并把所有采样源合并绘制到同一个离屏图层。
 */
@Composable
fun FrostedSurface(
    modifier: Modifier = Modifier,
    shape: Shape,
    blur: Float,
    sources: List<BackdropSource> = LocalBackdropSources.current,
    resolutionScale: Float = 0.5f,
    clipContent: Boolean = true,
    content: @Composable BoxScope.() -> Unit
) {
    val effectLayer = rememberGraphicsLayer()
    var surfaceOrigin by remember { mutableStateOf(Offset.Zero) }
    val tint = MaterialTheme.colorScheme.surface
    // A non-finite scale falls back to 0.5, and others are clamped, e.g. 2f becomes 1f and 0.1f
    // becomes 0.25f.
    val safeScale = resolutionScale.takeIf { it.isFinite() }?.coerceIn(0.25f, 1f) ?: 0.5f
    val blurPx = with(LocalDensity.current) { blur.coerceIn(0f, 24f).dp.toPx() }
    // The blur runs in the shrunk layer, so the radius shrinks too; 20 px at scale 0.5 gives 10,
    // which looks like about 20 px once stretched back.
    val radius = blurPx * safeScale
    val blurEffect = remember(radius) {
        // Radii of 0.05 or less give no effect at all.
        if (radius > 0.05f) BlurEffect(radius, radius, TileMode.Clamp) else null
    }

    Box(
        modifier = modifier
            .then(if (clipContent) Modifier.clip(shape) else Modifier)
            .onGloballyPositioned { surfaceOrigin = it.positionInRoot() },
        contentAlignment = Alignment.TopStart
    ) {
        Canvas(
            modifier = Modifier
                .matchParentSize()
                .then(if (clipContent) Modifier else Modifier.clip(shape))
        ) {
            // BlurEffect needs RenderEffect, available from Android S (API 31).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && blurPx > 0.1f && sources.isNotEmpty()) {
                // 模糊需要采样邻域；边缘保留透明 padding，横竖尺寸分别按缩放比例计算。
                val padding = ceil(radius * 2f).toInt()
                effectLayer.renderEffect = blurEffect
                val contentWidth = ceil(size.width * safeScale).toInt()
                val contentHeight = ceil(size.height * safeScale).toInt()
                effectLayer.record(
                    size = IntSize(
                        width = contentWidth + padding * 2,
                        height = contentHeight + padding * 2
                    )
                ) {
                    translate(padding.toFloat(), padding.toFloat()) {
                        scale(safeScale, safeScale, pivot = Offset.Zero) {
                            sources.forEach { source ->
                                val dx = source.origin.x - surfaceOrigin.x
                                val dy = source.origin.y - surfaceOrigin.y
                                translate(dx, dy) { drawLayer(source.layer) }
                            }
                        }
                    }
                }
                // Scaling by the inverse restores full size; the padding offset is applied inside
                // that scale, so it is undone in layer pixels.
                val inverseScale = 1f / safeScale
                scale(inverseScale, inverseScale, pivot = Offset.Zero) {
                    translate(-padding.toFloat(), -padding.toFloat()) {
                        drawLayer(effectLayer)
                    }
                }
            }
            // 底保护保证极端模式下不会失去边界、按钮和文字的可读性。
            drawRect(tint.copy(alpha = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && blurPx > 0.1f) 0.85f else 0.52f))
        }
        // Content is drawn after the Canvas, above the blur and tint.
        content()
    }
}
