/*
 * Pairs a wallpaper request with the bitmap prepared for it.
 */
package cn.lorreza.lightxgbeta.ui

import androidx.compose.ui.graphics.ImageBitmap

data class PreparedWallpaper(
    val request: WallpaperRequest,
    val image: ImageBitmap,
)
