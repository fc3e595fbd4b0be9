/*
 * Graphics-layer block that reads the lift and elevation states each time the layer is configured.
 * It scales the content uniformly and casts a shadow with 28 dp rounded corners.
 */
package cn.lorreza.lightxgbeta.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.unit.dp

internal class GraphicsLayerBlock(
    private val lift: State<Float>,
    private val elevation: State<Float>,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        graphicsLayer.scaleX = lift.value
        graphicsLayer.scaleY = lift.value
        // Elevation is held in dp and converted to pixels with the layer's own density.
        graphicsLayer.shadowElevation = with(graphicsLayer) { elevation.value.dp.toPx() }
        graphicsLayer.shape = RoundedCornerShape(28.dp)
        // The rounded shape shapes only the shadow and does not clip the content.
        graphicsLayer.clip = false
    }
}
