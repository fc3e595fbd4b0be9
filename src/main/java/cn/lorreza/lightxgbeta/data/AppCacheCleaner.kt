/*
 * Measures and deletes disposable app data: cache directory contents, background images no longer
 * chosen in preferences, and leftover update packages. Both bytes and clear walk the same roots
 * and skip the same protected names and the same paths that leave a root, so the reported size
 * covers the files clear targets. Wallpapers being written are registered with wallpaperInProgress
 * and released with wallpaperSaved, so neither pass touches them. Update packages are handled only
 * while AppUpdateManager's package lock can be taken without waiting.
 */
package cn.lorreza.lightxgbeta.data

import android.content.Context
import cn.lorreza.lightxgbeta.domain.Preferences
import cn.lorreza.lightxgbeta.update.AppUpdateManager
import cn.lorreza.lightxgbeta.update.InstalledUpdatePackages
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

object AppCacheCleaner {
    /**
     * Canonical paths of background images still being written. oldWallpapers excludes them, and
     * the concurrent set lets entries be added and removed from different threads.
     */
    private val pendingWallpapers = ConcurrentHashMap.newKeySet<String>()

    @Throws(IOException::class)
    fun wallpaperInProgress(path: String) {
        // Canonical form, so the entry matches the paths oldWallpapers compares whatever path form
        // the caller passes.
        pendingWallpapers.add(File(path).canonicalPath)
    }

    fun wallpaperSaved(path: String) {
        pendingWallpapers.remove(File(path).canonicalPath)
    }

    /**
     * Internal cache plus each external cache dir. Unavailable entries come back null and are
     * dropped, and duplicates collapse after canonicalising.
     */
    private fun roots(context: Context): List<File> = listOf(context.cacheDir)
        .plus(context.externalCacheDirs.filterNotNull())
        .map(File::getCanonicalFile)
        .distinctBy(File::getAbsolutePath)

    /**
     * Matching entries are skipped along with their whole subtree: update and inspection folders,
     * WebView or Chromium data, APKs and partial downloads.
     */
    private fun isProtected(file: File): Boolean {
        val name = file.name.lowercase()
        return name == "app_updates" ||
            name == "apk_inspection" ||
            name.contains("webview") ||
            name.contains("chromium") ||
            name.endsWith(".apk") ||
            name.endsWith(".download") ||
            name.endsWith(".part")
    }

    // Rejects symlinks and anything that does not resolve below the root.
    @Throws(IOException::class)
    private fun inside(file: File, root: File): Boolean {
        val canonical = file.canonicalFile
        // The trailing separator keeps a sibling such as cache2 from passing as inside cache, and
        // it also excludes the root itself.
        return canonical == file.absoluteFile &&
            file.canonicalPath.startsWith(root.canonicalPath + File.separator)
    }

    private fun oldWallpapers(context: Context, preferences: Preferences): List<File> {
        // Images currently set for light or dark mode are kept.
        val used = setOf(preferences.lightBackground, preferences.darkBackground)
            .filter(String::isNotBlank).map { File(it).canonicalPath }.toSet()
        val directory = context.noBackupFilesDir.canonicalFile
        return directory.listFiles().orEmpty().filter { file ->
            file.isFile && inside(file, directory) && file.name.matches(Regex("background-(light|dark)-[0-9]+\\.jpg")) &&
                file.canonicalPath !in used && file.canonicalPath !in pendingWallpapers
        }
    }

    private fun bytesSize(file: File, root: File): Long = runCatching {
        if (isProtected(file) || !inside(file, root)) return@runCatching 0L
        if (file.isDirectory) file.listFiles().orEmpty().sumOf { bytesSize(it, root) } else file.length()
    }.getOrDefault(0L)

    fun bytes(context: Context, preferences: Preferences): Long {
        val cacheBytes = roots(context).sumOf { root -> root.listFiles().orEmpty().sumOf { bytesSize(it, root) } }
        // tryLock rather than lock: while the update code holds the package files, their size
        // counts as 0 instead of blocking.
        val packageBytes = if (AppUpdateManager.packageFilesLock.tryLock()) {
            try {
                runCatching {
                    InstalledUpdatePackages.candidates(context).sumOf { it.size }
                }.getOrDefault(0L)
            } finally {
                AppUpdateManager.packageFilesLock.unlock()
            }
        } else {
            0L
        }
        return cacheBytes + oldWallpapers(context, preferences).sumOf(File::length) + packageBytes
    }

    fun clear(context: Context, preferences: Preferences): Result {
        var failed = 0
        // A local function, so it can increment failed. The return inside the inline runCatching
        // exits clearRecursively, and any thrown exception adds one failure.
        fun clearRecursively(file: File, root: File) {
            runCatching {
                if (isProtected(file) || !inside(file, root)) return
                if (file.isDirectory) {
                    val children = file.listFiles()
                    if (children == null) {
                        failed++
                        return
                    }
                    children.forEach { clearRecursively(it, root) }
                    // A directory is deleted only once it is empty, so protected children keep
                    // their parent without a failure being counted. A false delete counts as a
                    // failure only if the entry still exists.
                    if (file.listFiles()?.isEmpty() == true && !file.delete() && file.exists()) failed++
                } else if (!file.delete() && file.exists()) {
                    failed++
                }
            }.onFailure { failed++ }
        }
        roots(context).forEach { root ->
            val children = root.listFiles()
            // A missing root is not a failure, but an existing root that cannot be listed is.
            if (children == null && root.exists()) failed++
            else children?.forEach { clearRecursively(it, root) }
        }
        oldWallpapers(context, preferences).forEach { if (!it.delete() && it.exists()) failed++ }
        if (AppUpdateManager.packageFilesLock.tryLock()) try {
            runCatching {
                InstalledUpdatePackages.candidates(context).forEach { candidate ->
                    runCatching {
                        when {
                            candidate.file != null -> {
                                if (!candidate.file.delete() && candidate.file.exists()) failed++
                            }
                            candidate.uri != null -> {
                                // For content URI candidates, only a thrown exception counts as a
                                // failure.
                                context.contentResolver.delete(candidate.uri, null, null)
                            }
                        }
                    }.onFailure {
                        failed++
                    }
                }
            }.onFailure {
                failed++
            }
        } finally {
            AppUpdateManager.packageFilesLock.unlock()
        }
        // Zero means every targeted entry is gone.
        return Result(failed)
    }

    data class Result(val failed: Int)
}
