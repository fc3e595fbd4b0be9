package cn.lorreza.lightxgbeta.ui

import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.drawText

/**
 * A [RevealLayer] that draws the text clipped to [path], fading it as one whole by alpha.
 */
internal class AlphaRevealLayer(
  private val layout: TextLayoutResult,
  private val path: Path,
) : RevealLayer {
  override fun draw(scope: DrawScope, progress: Float) {
    // Progress goes straight to alpha, so it should be within 0..1. The clipped text fades
    // uniformly, not glyph by glyph.
    with(scope) { clipPath(path) { drawText(layout, alpha = progress) } }
  }
}
