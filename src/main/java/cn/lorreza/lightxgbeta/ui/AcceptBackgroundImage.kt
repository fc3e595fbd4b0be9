/*
 * Builds a saved background image for the light or dark theme from a picked content Uri. Off the
 * main thread it reads the bytes with a 16 MiB cap, decodes them to a downscaled bitmap and writes
 * a JPEG at quality 90 into noBackupFilesDir. Back on the caller's context it stores the path in
 * the matching preference through repository.update, then may delete the old image. A failure
 * anywhere in reading, decoding or writing only shows the error message.
 */
package cn.lorreza.lightxgbeta.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri

import cn.lorreza.lightxgbeta.data.AppCacheCleaner
import cn.lorreza.lightxgbeta.data.CampusRepository
import cn.lorreza.lightxgbeta.domain.Preferences

import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer

import kotlin.collections.setOf
import kotlin.io.use

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun acceptBackgroundImage(
    context: Context,
    uri: Uri,
    theme: String,
    preferences: Preferences,
    repository: CampusRepository
) {
    val result = runCatching { withContext(Dispatchers.IO) {
        // A null stream from the resolver throws here, so it ends in the same failure message.
        val bytes = context.contentResolver.openInputStream(uri)?.use { it.readLimited(16 * 1024 * 1024) }
            ?: error("unavailable")
        // Downscale so the longer side is at most 2048 px
        val bitmap = ImageDecoder.decodeBitmap(ImageDecoder.createSource(ByteBuffer.wrap(bytes))) { d, info, _ ->
            val scale = minOf(1.0, 2048.0 / maxOf(info.size.width, info.size.height))
            d.setTargetSize((info.size.width * scale).toInt().coerceAtLeast(1), (info.size.height * scale).toInt().coerceAtLeast(1))
            d.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        }
        // The timestamp gives each save a fresh path, so the old file can be deleted without
        // touching the new one.
        val dest = File(context.noBackupFilesDir, "background-$theme-${System.currentTimeMillis()}.jpg")
        AppCacheCleaner.wallpaperInProgress(dest.absolutePath)
        // check turns a false result from compress into a failure.
        FileOutputStream(dest).use { check(bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it)) }
        bitmap.recycle()
        dest.absolutePath
    } }
    result.onSuccess { path ->
        val old = if (theme == "light") preferences.lightBackground else preferences.darkBackground
        repository.update({ p -> if (theme == "light") p.copy(lightBackground = path) else p.copy(darkBackground = path) }) {
            AppCacheCleaner.wallpaperSaved(path)
            // The old file is kept when the other theme's preference still points at it.
            if (old.isNotBlank() && old != path && old !in setOf(repository.preferences.lightBackground, repository.preferences.darkBackground)) File(old).delete()
            repository.tell("背景已保存")
        }
    }.onFailure { repository.tell("图片读取失败，请选择16MB以内的有效图片") }
}
