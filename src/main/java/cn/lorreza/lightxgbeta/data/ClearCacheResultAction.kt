/*
 * Clears the app's caches through AppCacheCleaner, then drops unreferenced prepared wallpapers,
 * the markdown cache and the installed-app cache, and returns the cleaner's result.
 */
package cn.lorreza.lightxgbeta.data

import cn.lorreza.lightxgbeta.ui.PreparedWallpapers
import cn.lorreza.lightxgbeta.ui.clearInstalledAppCache
import cn.lorreza.lightxgbeta.ui.markdown.MarkdownCache

internal suspend fun CampusRepository.clearAppCachesResult(): AppCacheCleaner.Result {
    // Preferences are read once so the cleaner and wallpaper retention see the same values.
    val prefs = preferences
    val cleared = AppCacheCleaner.clear(context, prefs)
    // Keep only the wallpapers the current preferences still reference.
    PreparedWallpapers.retainCurrent(setOf(prefs.lightBackground, prefs.darkBackground))
    MarkdownCache.clear()
    clearInstalledAppCache()
    return cleared
}
