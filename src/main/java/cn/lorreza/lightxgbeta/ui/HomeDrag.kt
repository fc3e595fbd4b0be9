/*
 * Holds a dragged module, its pointer position, in-item grab offset and item size.
 */
package cn.lorreza.lightxgbeta.ui

import androidx.compose.ui.geometry.Offset
import cn.lorreza.lightxgbeta.domain.HomeModule

internal data class HomeDrag(
    val module: HomeModule,
    val point: Offset,
    val grab: Offset,
    val width: Int,
    val height: Int,
)
