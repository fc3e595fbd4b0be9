/*
 * Copies an already verified package file into the public downloads area and returns a Uri for it.
 * Both paths stream the bytes through copy, which checks the cancel token before each read, so
 * cancelling surfaces as an IOException from publish. Before Android Q the bytes go to a .part
 * file that is renamed into place. From Q on, a pending MediaStore row is filled and then made
 * visible, or deleted if anything fails.
 */
package cn.lorreza.lightxgbeta.update

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.IOException
import java.io.OutputStream

/**
 * Publishes a verified package to the public Download/LightXG folder, where InstalledUpdatePackages
 * finds it again: a MediaStore row from Android Q on, a plain file (storage permission) before.
 */
object UpdateDownloads {
    private const val MIME_TYPE = "application/vnd.android.package-archive"

    /**
     * Returns a file Uri before Q and a content Uri from Q on; failures and cancellation both
     * throw IOException.
     */
    @Throws(IOException::class)
    fun publish(context: Context, file: File, name: String, cancelToken: AppUpdateManager.DownloadCancelToken): Uri {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            @Suppress("DEPRECATION")
            val folder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "LightXG")
            if (!folder.isDirectory && !folder.mkdirs()) throw IOException("无法创建下载目录")
            val target = File(folder, name)
            // Writing under a temporary name means a failed or cancelled copy never leaves a
            // partial package under the final name.
            val part = File(folder, "$name.part")
            try {
                part.outputStream().use { copy(file, it, cancelToken) }
                // Clears an older copy so the rename can take its name.
                target.delete()
                if (!part.renameTo(target)) throw IOException("无法保存安装包")
            } finally {
                // Runs on every path; after a successful rename the part file no longer exists, so
                // this only removes leftovers.
                part.delete()
            }
            return Uri.fromFile(target)
        }
        val resolver = context.contentResolver
        val collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI
        val folder = "${Environment.DIRECTORY_DOWNLOADS}/LightXG/"
        // An older copy under the same name would make MediaStore rename the new one.
        resolver.delete(
            collection,
            "${MediaStore.Downloads.DISPLAY_NAME}=? AND ${MediaStore.Downloads.RELATIVE_PATH}=?",
            arrayOf(name, folder),
        )
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, name)
            put(MediaStore.Downloads.MIME_TYPE, MIME_TYPE)
            put(MediaStore.Downloads.RELATIVE_PATH, folder)
            // A pending row stays hidden from other apps until the copy finishes.
            put(MediaStore.Downloads.IS_PENDING, 1)
        }
        val uri = resolver.insert(collection, values) ?: throw IOException("无法保存安装包")
        try {
            val output = resolver.openOutputStream(uri, "w") ?: throw IOException("无法保存安装包")
            output.use { copy(file, it, cancelToken) }
            resolver.update(uri, ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) }, null, null)
        } catch (e: Exception) {
            // Any failure, cancellation included, removes the half-written row before rethrowing.
            resolver.delete(uri, null, null)
            throw e
        }
        return uri
    }

    private fun copy(file: File, output: OutputStream, cancelToken: AppUpdateManager.DownloadCancelToken) {
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                // Checked once per 64 KiB chunk, so a cancel takes effect after at most one more
                // write.
                if (cancelToken.isCanceled) throw IOException("下载已取消")
                val read = input.read(buffer)
                if (read < 0) break
                output.write(buffer, 0, read)
            }
        }
    }
}
