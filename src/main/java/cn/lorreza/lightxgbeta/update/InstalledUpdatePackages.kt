/*
 * Finds LightXG-named APK archives in the app's cache folder and in Downloads/LightXG whose
 * package name, signers and version show they are no newer than the running install. candidates()
 * lists files on disk, and on Android Q and later queries MediaStore for downloads this package
 * owns. Each archive is judged by installed(); MediaStore items reach it through uriInstalled(),
 * which tries a path, then a descriptor, then a temporary copy. Verdicts are kept in one shared
 * map keyed by version code, location, size and modification time, so an unchanged archive is
 * parsed once per version.
 */
package cn.lorreza.lightxgbeta.update

import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File

object InstalledUpdatePackages {
    /**
     * Every instance built here sets exactly one of file or uri, and size is either the file
     * length or the MediaStore SIZE column.
     */
    data class Candidate(
        val size: Long,
        val file: File? = null,
        val uri: Uri? = null,
    )

    private const val maximum_entries = 128
    /**
     * Passing true as the third argument makes iteration follow access order, so once a 129th key
     * arrives the least recently used entry is dropped.
     */
    private val inspected = object : LinkedHashMap<String, Boolean>(64, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Boolean>?): Boolean {
            return size > maximum_entries
        }
    }

    fun candidates(context: Context): List<Candidate> {
        // The installed version code is part of every cache key, so updating the app makes each
        // archive be checked again.
        val signature = context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode
        val result = mutableListOf<Candidate>()
        candidateFiles(signature, result, context, File(context.cacheDir, "app_updates"))
        // Before Q the public folder is listed directly; from Q on, MediaStore is queried instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            val public = File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "LightXG",
            )
            candidateFiles(signature, result, context, public)
            return result
        }
        val projection = arrayOf(
            MediaStore.Downloads._ID,
            MediaStore.Downloads.SIZE,
            MediaStore.Downloads.DATE_MODIFIED,
            MediaStore.Downloads.DATA,
        )
        // Rows must be owned by this package, sit in Download/LightXG/, be finished, be named like
        // LightXG-*.apk and carry the APK MIME type; the projection order fixes the column indexes
        // 0 to 3 read below.
        val selection = "${MediaStore.Downloads.OWNER_PACKAGE_NAME}=? AND " +
            "${MediaStore.Downloads.RELATIVE_PATH}=? AND " +
            "${MediaStore.Downloads.IS_PENDING}=0 AND " +
            "${MediaStore.Downloads.DISPLAY_NAME} LIKE ? AND " +
            "${MediaStore.Downloads.MIME_TYPE}=?"
        context.contentResolver.query(
            MediaStore.Downloads.EXTERNAL_CONTENT_URI,
            projection,
            selection,
            arrayOf(
                context.packageName,
                "${Environment.DIRECTORY_DOWNLOADS}/LightXG/",
                "LightXG-%.apk",
                "application/vnd.android.package-archive",
            ),
            null,
        )?.use { rows ->
            while (rows.moveToNext()) {
                val uri = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, rows.getLong(0))
                val size = rows.getLong(1)
                val modified = rows.getLong(2)
                val key = "$signature|$uri|$size|$modified"
                // A check that throws is cached as false, so it is not retried until the key
                // changes.
                val stable = inspected.getOrPut(key) {
                    runCatching { uriInstalled(context, uri, rows.getString(3), size) }.getOrDefault(false)
                }
                if (stable) result += Candidate(size, uri = uri)
            }
        }
        return result
    }

    private fun candidateFiles(
        signature: Long,
        result: MutableList<Candidate>,
        context: Context,
        directory: File,
    ) {
        val parent = directory.parentFile ?: return
        // Skip the directory if it is reached through a symbolic link
        val insecure = File(parent.canonicalFile, directory.name)
        // Because the path is rebuilt under the parent's canonical form, only a link at the last
        // component changes the comparison.
        if (insecure.canonicalFile != insecure.absoluteFile) return
        // A missing or unreadable directory lists as null and is treated as empty.
        val files = directory.canonicalFile.listFiles().orEmpty()
            .filter { it.isFile && it.canonicalFile == it.absoluteFile && it.name.endsWith(".apk", true)
                && it.name.startsWith("LightXG-", true) }
        for (file in files) {
            val key = "$signature|${file.path}|${file.length()}|${file.lastModified()}"
            val stable = inspected.getOrPut(key) { runCatching { installed(context, file.path) }.getOrDefault(false) }
            if (stable) result += Candidate(file.length(), file = file)
        }
    }

    private fun uriInstalled(context: Context, uri: Uri, path: String?, size: Long): Boolean {
        if (!path.isNullOrBlank() && runCatching { installed(context, path) }.getOrDefault(false)) return true
        // Try reading the archive through the opened descriptor before falling back to a copy
        context.contentResolver.openFileDescriptor(uri, "r")?.use { descriptor ->
            if (runCatching { installed(context, "/proc/self/fd/${descriptor.fd}") }.getOrDefault(false)) return true
        }
        // A copy is only tried for reported sizes from 1 byte to 256 MiB, so 0 or anything larger
        // returns false.
        if (size !in 1..(256L * 1024L * 1024L)) return false
        val directory = File(context.cacheDir, "apk_inspection").apply {
            // check throws if the folder cannot be made, and the caller's runCatching turns that
            // into a cached false.
            check(isDirectory || mkdirs())
        }
        val copy = File.createTempFile("inspect-", ".apk", directory)
        try {
            context.contentResolver.openInputStream(uri)?.use { input ->
                copy.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    var total = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        total += read
                        // A stream longer than the reported size throws here, and the finally
                        // block still deletes the partial copy.
                        check(total <= size && total <= 256L * 1024L * 1024L)
                        output.write(buffer, 0, read)
                    }
                }
            } ?: return false
            return installed(context, copy.absolutePath)
        } finally {
            copy.delete()
        }
    }

    private fun installed(context: Context, path: String): Boolean {
        val manager = context.packageManager
        val downloaded = manager.getPackageArchiveInfo(path, PackageManager.GET_SIGNING_CERTIFICATES)
            ?: return false
        // With version 42 installed, an archive at 42 or 41 passes this test and one at 43 fails.
        if (downloaded.packageName != context.packageName
            || downloaded.longVersionCode > manager.getPackageInfo(context.packageName, 0).longVersionCode
        ) return false
        val signatures = downloaded.signingInfo?.apkContentsSigners ?: emptyArray()
        // An archive with no signer data fails here instead of passing the all() check with
        // nothing to test.
        if (signatures.isEmpty()) return false
        // Every signer's raw X.509 bytes must match a certificate of the installed package.
        return signatures.all {
            manager.hasSigningCertificate(context.packageName, it.toByteArray(), PackageManager.CERT_INPUT_RAW_X509)
        }
    }
}
