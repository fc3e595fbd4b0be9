/*
 * Holds the chat screen's background, panel, raised-surface and input colours.
 */
package cn.lorreza.lightxgbeta.ui

import androidx.compose.ui.graphics.Color

internal data class ChatPalette(
    val background: Color,
    val panel: Color,
    val raised: Color,
    val input: Color
)
