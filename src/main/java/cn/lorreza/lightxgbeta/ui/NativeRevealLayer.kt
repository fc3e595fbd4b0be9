/*
 * Draws the text reveal from a RenderNode recorded once at construction, then replayed on each
 * draw with a blur and alpha taken from progress. The node exists only when the padded area fits
 * the size limits. Each draw needs the node, an open layer and a hardware-accelerated canvas;
 * otherwise it hands off to the alpha-only layer.
 */
package cn.lorreza.lightxgbeta.ui

import android.graphics.RenderEffect
import android.graphics.RenderNode
import android.graphics.Shader
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.drawText
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import kotlin.math.ceil
import kotlin.ranges.coerceAtLeast

/**
 * 将裁剪后的文字预先录制到 RenderNode 中，绘制时按进度缩小模糊半径并提高透明度，实现由朦胧到清晰的揭示；
 * 区域过大、已关闭或画布不支持硬件加速时退回 [AlphaRevealLayer]。
 */
internal class NativeRevealLayer(
    layout: TextLayoutResult,
    private val path: Path,
    private val radius: Float,
    density: Density,
    direction: LayoutDirection,
) : RevealLayer {
    private var closed = false
    private val nativeFallback = AlphaRevealLayer(layout, path)
    /**
     * Grown by twice the blur radius on every side so the blur spreading past the clipped text is
     * not cut off at the node's edges.
     */
    private val bounds = path.getBounds().inflate(radius * 2f)
    /**
     * Recorded only when the height is at most 2048 px and the width times the height is at most
     * 1,048,576 px. For example, 1500×800 gives 1,200,000, so this stays null and every draw uses
     * the fallback.
     */
    private val recordedNode =
        if (
            ceil(bounds.height).toInt().coerceAtLeast(1) <= 2_048 &&
            ceil(bounds.width).toInt().coerceAtLeast(1).toLong() *
            ceil(bounds.height).toInt().coerceAtLeast(1) <= 1_048_576
        ) {
        recordBlurredRaster(layout, density, direction)
    } else null

    private fun recordBlurredRaster(
        layout: TextLayoutResult,
        density: Density,
        layoutDirection: LayoutDirection,
    ): RenderNode = RenderNode("Chat reveal").apply {
        val width = ceil(bounds.width).toInt().coerceAtLeast(1)
        val height = ceil(bounds.height).toInt().coerceAtLeast(1)
        setPosition(0, 0, width, height)
        val recordingCanvas = beginRecording(width, height)
        try {
            val scope = CanvasDrawScope()
            val canvas = androidx.compose.ui.graphics.Canvas(recordingCanvas)
            scope.draw(
                density = density,
                layoutDirection = layoutDirection,
                canvas = canvas,
                size = Size(width.toFloat(), height.toFloat()),
            ) {
                // Moves the bounds' top-left corner to the node's origin, and draw() translates
                // back by the same amount when replaying.
                drawContext.transform.translate(-bounds.left, -bounds.top)
                clipPath(path) { drawText(layout) }
            }
        } finally {
            // Placed in finally so the recording is ended even if drawing the text throws.
            endRecording()
        }
    }

    override fun draw(scope: DrawScope, progress: Float) {
        val nativeCanvas = scope.drawContext.canvas.nativeCanvas
        val node = recordedNode
        if (
            node == null || closed ||
            !nativeCanvas.isHardwareAccelerated
        ) {
            nativeFallback.draw(scope, progress)
            return
        }

        // The blur shrinks linearly as progress rises: radius 8 at progress 0.75 gives 2, and at
        // progress 1 it is held at 0.01 rather than zero.
        val blur = (radius * (1f - progress)).coerceAtLeast(0.01f)
        node.setRenderEffect(
            RenderEffect.createBlurEffect(blur, blur, Shader.TileMode.DECAL),
        )
        node.alpha = progress
        // Saving and restoring keeps the translate from carrying over into later drawing on the
        // shared canvas.
        val checkpoint = nativeCanvas.save()
        nativeCanvas.translate(bounds.left, bounds.top)
        nativeCanvas.drawRenderNode(node)
        nativeCanvas.restoreToCount(checkpoint)
    }

    /**
     * Repeated calls do nothing, and draw keeps working after closing through the alpha fallback.
     */
    override fun close() {
        if (!closed) {
            recordedNode?.discardDisplayList()
            closed = true
        }
    }
}
