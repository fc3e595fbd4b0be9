/*
 * Layout callback that stores a node's window-relative bounds in a shared map under its id,
 * replacing any earlier entry for that id.
 */
package cn.lorreza.lightxgbeta.ui

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow

internal class HandleBoundsRecorder(
    private val handleBounds: MutableMap<String, Rect>,
    private val id: String,
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coordinates: LayoutCoordinates) {
        handleBounds[id] = coordinates.boundsInWindow()
    }
}
