/*
 * Value describing a wallpaper: path, viewport size, dark flag and crop.
 */
package cn.lorreza.lightxgbeta.ui

import androidx.compose.ui.unit.IntSize

data class WallpaperRequest(
    val path: String,
    val viewport: IntSize,
    val dark: Boolean,
    val crop: Float
)
