/*
 * Holds a graphics layer and an origin offset, storing the origin in Compose state so readers of
 * it see updates.
 */
package cn.lorreza.lightxgbeta.ui

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.layer.GraphicsLayer

class BackdropSource(val layer: GraphicsLayer) {
    /**
     * Starts at Offset.Zero until a caller assigns origin.
     */
    private val originState = mutableStateOf(Offset.Zero)
    var origin: Offset
        get() = originState.value
        set(value) {
            originState.value = value
        }
}
