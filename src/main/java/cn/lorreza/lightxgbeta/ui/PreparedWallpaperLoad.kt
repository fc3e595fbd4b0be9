/*
 * Loads a prepared wallpaper, returning null when loading throws anything.
 */
package cn.lorreza.lightxgbeta.ui

internal fun loadPreparedWallpaperOrNull(request: WallpaperRequest): PreparedWallpaper? =
    runCatching { PreparedWallpapers.load(request) }.getOrNull()
