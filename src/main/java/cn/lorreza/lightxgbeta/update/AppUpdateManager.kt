/*
 * Finds the newest formal release on an update node, compares its version code with the installed
 * one, and downloads and checks the APK. readRelease turns release JSON and its markdown body into
 * a ReleaseInfo, pulling the version, checksum and changelog out of table rows or key-value lines
 * in the body. downloadAndVerify holds packageFilesLock for the whole run and rotates through the
 * sources from UpdateSources for up to five attempts. Each attempt either ends the download
 * (success, cancel or a final failure) or asks for a retry after a pause that can be cancelled. A
 * DownloadCancelToken shared with another thread sets a flag and disconnects the live connection,
 * so a blocked read ends early.
 */
package cn.lorreza.lightxgbeta.update

import android.app.Activity
import android.content.Context
import android.net.Uri
import cn.lorreza.lightxgbeta.domain.Preferences
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.json.JSONArray
import org.json.JSONObject

object AppUpdateManager {
    /**
     * checkLatest itself only yields UpdateAvailable or UpToDate.
     */
    sealed class CheckResult {
        data class UpdateAvailable(val info: ReleaseInfo) : CheckResult()
        data object UpToDate : CheckResult()
        data object NoApk : CheckResult()
        data object MissingChecksum : CheckResult()
    }

    sealed class DownloadResult {
        data class Success(val uri: Uri) : DownloadResult()
        data class Failure(val message: String) : DownloadResult()
        data object Canceled : DownloadResult()
    }

    /**
     * Lets another thread stop a download. cancel sets the flag that the copy and hash loops poll,
     * and it disconnects whatever connection is attached, so a read blocked on the network ends
     * with an exception.
     */
    class DownloadCancelToken {
        private val canceled = AtomicBoolean(false)
        /**
         * Volatile so that cancel on another thread sees the connection attached by the download
         * thread.
         */
        @Volatile private var connection: HttpURLConnection? = null

        val isCanceled: Boolean
            get() = canceled.get()

        fun cancel() {
            canceled.set(true)
            connection?.disconnect()
        }

        internal fun attach(connection: HttpURLConnection?) {
            this.connection = connection
            // The flag is checked again after storing, so a cancel that ran before attach still
            // disconnects the new connection instead of letting it run on until the read timeout.
            if (isCanceled) connection?.disconnect()
        }

        internal fun detach(connection: HttpURLConnection?) {
            // Clears the field only when the identical connection is still stored, so a late
            // detach cannot drop a connection that was attached afterwards.
            if (this.connection === connection) this.connection = null
        }
    }

    data class ReleaseInfo(
        val versionCode: Int,
        val versionName: String,
        val title: String,
        val publishedAt: String,
        val releaseUrl: String,
        val apkName: String,
        val apkSize: Long,
        val apkDownloadUrl: String,
        val sha256: String,
        val changelog: String,
        val node: UpdateNode = UpdateNode.GITHUB,
        val downloads: List<UpdateDownload> = emptyList(),
        val policy: UpdatePolicy? = null,
        val policyInvalid: Boolean = false
    )

    private const val UPDATE_CACHE_DIR = "app_updates"
    private const val CONNECT_TIMEOUT_MS = 15_000
    private const val READ_TIMEOUT_MS = 30_000
    /**
     * Applies to each blocking read of the APK body; a timeout is retried like other transport
     * failures.
     */
    private const val DOWNLOAD_READ_TIMEOUT_MS = 5 * 60_000
    private const val DOWNLOAD_MAX_ATTEMPTS = 5
    private const val DOWNLOAD_RETRY_DELAY_MS = 3_000L
    /**
     * downloadAndVerify holds this for its whole run, including retries and pauses, so two
     * downloads never write the same temp or target file at once.
     */
    internal val packageFilesLock = ReentrantLock()

    fun checkLatest(context: Context, allowFullSpeedTest: Boolean = true): CheckResult {
        val release = UpdateSources.latest(context, allowFullSpeedTest)
        // An equal or lower published code counts as up to date. For example, installed 120 and
        // published 120 gives UpToDate.
        return if (release.versionCode > currentVersionCode(context)) CheckResult.UpdateAvailable(release)
        else CheckResult.UpToDate
    }

    /**
     * The daily mandatory-policy check that the first business success enables.
     */
    suspend fun reconcileAfterBusinessSuccess(context: Context, preferences: Preferences) {
        MandatoryUpdates.check(context.applicationContext)
    }

    /**
     * The mandatory check runs whatever the startup setting; the ordinary prompt follows only past
     * onboarding and while no mandatory update is pending.
     */
    suspend fun checkStartup(context: Context, preferences: Preferences) {
        MandatoryUpdates.check(context.applicationContext)
        // onboardingStep below 6, or a pending welcome exploration, also suppresses the ordinary
        // prompt. Only an Activity context reaches AppUpdateUi, so other contexts stop after the
        // mandatory check.
        if (MandatoryUpdates.required.value != null || preferences.onboardingStep < 6 || preferences.welcomeExplorePending) return
        (context as? Activity)?.let(AppUpdateUi::maybeCheckOnStartup)
    }

    /** Re-checks a pending mandatory update without any UI. */
    suspend fun checkStartupSilently(context: Context) {
        MandatoryUpdates.check(context.applicationContext)
    }

    fun selectDownloadSource(context: Context, info: ReleaseInfo): ReleaseInfo =
        UpdateSources.select(context, info)

    /**
     * Fails with error(), an IllegalStateException carrying the shown message, on drafts,
     * prereleases, a missing version code, APK asset or checksum, and on a download link outside
     * the node's host.
     */
    internal fun readRelease(context: Context, node: UpdateNode): ReleaseInfo {
        val json = JSONObject(ReleaseMetadata.read(context, node))
        if (json.optBoolean("draft") || json.optBoolean("prerelease")) {
            error("此更新源暂无正式发布的版本")
        }
        val body = json.optString("body")
        val versionCode = parseVersionCode(body)
        // parseVersionCode returns 0 when nothing matches, so 0 or less means the body has no
        // usable version.
        if (versionCode <= 0) error("发布信息缺少有效版本号，请联系开发者")
        val versionName = parseVersionName(json, body)
        val packageName = context.packageName
        val policy = UpdatePolicy.parse(body, packageName, versionCode)
        // Marks a body that carries policy markers but could not be parsed, so a broken policy is
        // not mistaken for no policy at all.
        val policyInvalid = body.contains("LIGHTXG_UPDATE_POLICY_") && policy == null
        val tagName = json.getString("tag_name")
        // Gitee lists release attachments through a separate API call
        val assets = if (node == UpdateNode.GITEE) {
            val releaseId = json.getLong("id")
            // A non-positive id would build a meaningless attachments URL, so it fails here with
            // IllegalStateException.
            check(releaseId > 0L)
            JSONArray(httpGet(context, "https://gitee.com/api/v5/repos/sample-dev/LightXG/releases/$releaseId/attach_files?per_page=100"))
        } else {
            json.optJSONArray("assets")
        }
        val apk = findApkAsset(assets) ?: error("此更新源尚未上传 APK，请稍后重试")
        // The asset's own digest field wins. The body's SHA256 table row or sha256 line is used
        // only when the digest is absent or is not in the form sha256 followed by 64 hex
        // characters.
        val sha256 = parseSha256FromDigest(apk.optString("digest"))
            ?: parseSha256FromBody(body)
            ?: error("发布信息缺少安装包 SHA256 校验码")
        val downloadUrl = apk.optString("browser_download_url")
        val asset = URL(downloadUrl)
        val expectedHost = if (node == UpdateNode.GITEE) "gitee.com" else "github.com"
        // Only https on the node's own host passes. An http link or a link to another host fails
        // here, before any download starts.
        if (asset.protocol != "https" || asset.host != expectedHost) {
            error("安装包下载地址无效")
        }
        return ReleaseInfo(
            versionCode = versionCode,
            versionName = versionName,
            title = json.optString("name").ifBlank { "Beta测试版$versionName" },
            publishedAt = json.optString("published_at"),
            releaseUrl = json.optString("html_url").ifBlank {
                if (node == UpdateNode.GITEE) {
                    "https://gitee.com/sample-dev/LightXG/releases/tag/${Uri.encode(tagName)}"
                } else {
                    // Without html_url, a non-Gitee release falls back to the JSON url field.
                    json.optString("url")
                }
            },
            apkName = apk.getString("name"),
            apkSize = apk.optLong("size", 0L),
            apkDownloadUrl = downloadUrl,
            sha256 = sha256.lowercase(Locale.US),
            changelog = parseChangelog(body),
            policy = policy,
            policyInvalid = policyInvalid,
            node = node
        )
    }

    fun downloadAndVerify(
        context: Context,
        info: ReleaseInfo,
        cancelToken: DownloadCancelToken = DownloadCancelToken(),
        onSourceChanged: (String) -> Unit = {},
        onVerifying: () -> Unit = {},
        onProgress: (downloaded: Long, total: Long) -> Unit
    ): DownloadResult = packageFilesLock.withLock {
        // Rejects names that could leave the cache folder or are not APKs. For example, "../x.apk"
        // differs from its File name "x.apk", and any backslash is refused outright.
        if (info.apkName != File(info.apkName).name || "\\" in info.apkName || !info.apkName.endsWith(".apk", ignoreCase = true)) {
            return@withLock DownloadResult.Failure("安装包名称无效")
        }
        val cacheDir = File(context.cacheDir, UPDATE_CACHE_DIR).apply { mkdirs() }
        val target = File(cacheDir, info.apkName)
        val temp = File(cacheDir, "${info.apkName}.download")
        // Leftovers from an earlier run are removed before any attempt, so an old target can't be
        // taken for a freshly verified file.
        temp.delete()
        target.delete()
        if (cancelToken.isCanceled) return@withLock DownloadResult.Canceled
        val downloads = UpdateSources.downloads(context, info)
        var lastFailure: DownloadResult.Failure? = null
        repeat(DOWNLOAD_MAX_ATTEMPTS) { attemptIndex ->
            temp.delete()
            if (cancelToken.isCanceled) return DownloadResult.Canceled
            // Sources rotate per attempt. With two sources, attempts 0 to 4 use sources 0, 1, 0,
            // 1, 0.
            val source = downloads[attemptIndex % downloads.size]
            onSourceChanged(source.node.label)
            // A return inside this block leaves downloadAndVerify itself, because withLock and
            // repeat are inline; withLock still releases the lock.
            when (val attempt = downloadAndVerifyOnce(
                context = context,
                info = info.copy(apkDownloadUrl = source.url, node = source.node),
                temp = temp,
                target = target,
                cancelToken = cancelToken,
                onVerifying = onVerifying,
                onProgress = onProgress
            )) {
                is DownloadAttemptResult.Done -> return attempt.result
                is DownloadAttemptResult.RetryableFailure -> {
                    lastFailure = attempt.failure
                    // There is no pause after the last attempt, and a cancel during the pause ends
                    // the whole download as Canceled.
                    if (attemptIndex < DOWNLOAD_MAX_ATTEMPTS - 1 && !sleepBeforeRetry(cancelToken)) {
                        return DownloadResult.Canceled
                    }
                }
            }
        }
        // Reports the last attempt's message, or the generic text if none was recorded.
        return lastFailure ?: DownloadResult.Failure("下载更新失败，请稍后重试")
    }

    /**
     * Bad status, incomplete files, timeouts and other exceptions are retryable. Success, cancel,
     * a checksum mismatch and a package mismatch are final.
     */
    private fun downloadAndVerifyOnce(
        context: Context,
        info: ReleaseInfo,
        temp: File,
        target: File,
        cancelToken: DownloadCancelToken,
        onVerifying: () -> Unit,
        onProgress: (downloaded: Long, total: Long) -> Unit
    ): DownloadAttemptResult {
        var connection: HttpURLConnection? = null
        return try {
            // Progress restarts at zero on every attempt instead of carrying the previous
            // attempt's count.
            onProgress(0L, info.apkSize)
            connection = AppNetworkProxy.openHttpConnection(context, info.apkDownloadUrl)
            // The connection is attached before connect, so a cancel can also abort the connect
            // and the wait for headers.
            cancelToken.attach(connection)
            connection.apply {
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = DOWNLOAD_READ_TIMEOUT_MS
                requestMethod = "GET"
                setRequestProperty("Accept", "application/octet-stream")
                setRequestProperty("User-Agent", "LightXG-Android")
                connect()
            }
            if (connection.responseCode !in 200..299) {
                temp.delete()
                return DownloadAttemptResult.RetryableFailure(DownloadResult.Failure("连接下载服务器失败，请稍后重试"))
            }
            // Content-Length wins. When it is missing (-1) or zero, the release's recorded size is
            // used, which may itself be 0.
            val total = connection.contentLengthLong.takeIf { it > 0L } ?: info.apkSize
            var downloaded = 0L
            var canceledDuringCopy = false
            connection.inputStream.use { input ->
                temp.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        // The flag is polled before each read. A disconnect caused by cancel
                        // usually surfaces as an exception from read, which the catch blocks turn
                        // into Canceled.
                        if (cancelToken.isCanceled) {
                            canceledDuringCopy = true
                            break
                        }
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        downloaded += read
                        onProgress(downloaded, total)
                    }
                }
            }
            if (canceledDuringCopy) {
                temp.delete()
                return DownloadAttemptResult.Done(DownloadResult.Canceled)
            }
            // Catches a cancel that arrived just as the last read hit end of stream.
            if (cancelToken.isCanceled) {
                temp.delete()
                return DownloadAttemptResult.Done(DownloadResult.Canceled)
            }
            // && binds tighter than ||, so each known size must match. For example, a header of
            // 1000 and a release size of 1000 with 990 bytes read fails and retries. When both
            // sizes are 0, this check is skipped.
            if (total > 0L && downloaded != total || info.apkSize > 0L && downloaded != info.apkSize) {
                temp.delete()
                return DownloadAttemptResult.RetryableFailure(DownloadResult.Failure("下载文件不完整，请稍后重试"))
            }
            onVerifying()
            // A mismatch is final and not retried. A cancel while hashing throws IOException,
            // which the generic catch reports as Canceled.
            if (!sha256(temp, cancelToken).equals(info.sha256, ignoreCase = true)) {
                temp.delete()
                return DownloadAttemptResult.Done(DownloadResult.Failure("安装包校验失败，请稍后重试"))
            }
            if (cancelToken.isCanceled) {
                temp.delete()
                return DownloadAttemptResult.Done(DownloadResult.Canceled)
            }
            @Suppress("DEPRECATION")
            val archiveInfo = context.packageManager.getPackageArchiveInfo(temp.absolutePath, 0)
            if (archiveInfo == null ||
                archiveInfo.packageName != context.packageName ||
                archiveInfo.longVersionCode != info.versionCode.toLong()
            ) {
                temp.delete()
                return DownloadAttemptResult.Done(DownloadResult.Failure("安装包包名或版本不匹配，已停止安装"))
            }
            // Success carries the Uri returned by publish, not the cache file.
            val published = UpdateDownloads.publish(context, temp, info.apkName, cancelToken)
            temp.delete()
            DownloadAttemptResult.Done(DownloadResult.Success(published))
        } catch (_: SocketTimeoutException) {
            temp.delete()
            target.delete()
            // A timeout that coincides with a cancel is reported as Canceled rather than as a
            // retryable failure.
            if (cancelToken.isCanceled) DownloadAttemptResult.Done(DownloadResult.Canceled)
            else DownloadAttemptResult.RetryableFailure(DownloadResult.Failure("下载超时，请检查网络或切换下载方式"))
        } catch (e: Exception) {
            temp.delete()
            target.delete()
            if (cancelToken.isCanceled) DownloadAttemptResult.Done(DownloadResult.Canceled)
            else DownloadAttemptResult.RetryableFailure(DownloadResult.Failure(e.message ?: "下载更新失败，请稍后重试"))
        } finally {
            // Runs for every outcome, so the connection is closed and the token no longer holds it
            // before the next attempt.
            connection?.disconnect()
            cancelToken.detach(connection)
        }
    }

    /**
     * Waits the retry delay in steps of 250 ms, so a cancel is noticed within about a quarter
     * second; 3000 ms is 12 steps. Returns false when cancelled.
     */
    private fun sleepBeforeRetry(cancelToken: DownloadCancelToken): Boolean {
        var remaining = DOWNLOAD_RETRY_DELAY_MS
        while (remaining > 0L) {
            if (cancelToken.isCanceled) return false
            val chunk = minOf(remaining, 250L)
            Thread.sleep(chunk)
            remaining -= chunk
        }
        return !cancelToken.isCanceled
    }

    fun clearCachedUpdates(context: Context) {
        // Removes both temp and verified APKs. downloadAndVerify recreates the folder with mkdirs.
        File(context.cacheDir, UPDATE_CACHE_DIR).deleteRecursively()
    }

    /**
     * Done is handed back to the caller as is; RetryableFailure lets the loop move on to the next
     * source.
     */
    private sealed class DownloadAttemptResult {
        data class Done(val result: DownloadResult) : DownloadAttemptResult()
        data class RetryableFailure(val failure: DownloadResult.Failure) : DownloadAttemptResult()
    }

    /**
     * Fetches a small JSON body through AppNetworkProxy with shorter timeouts than downloads. It
     * fails on a non-2xx status or on a body over 1 MiB.
     */
    internal fun httpGet(context: Context, url: String): String {
        val connection = AppNetworkProxy.openHttpConnection(context, url).apply {
            connectTimeout = 8_000
            readTimeout = 10_000
            requestMethod = "GET"
            setRequestProperty("Accept", "application/json")
            // The API version header is added only for api.github.com.
            if (URL(url).host == "api.github.com") {
                setRequestProperty("X-GitHub-Api-Version", "2022-11-28")
            }
            setRequestProperty("User-Agent", "LightXG-Android")
        }
        return try {
            connection.connect()
            if (connection.responseCode !in 200..299) {
                error("检查更新失败（HTTP ${connection.responseCode}），请稍后重试")
            }
            val maxBytes = 1_048_576
            val bytes = connection.inputStream.use { input ->
                ByteArrayOutputStream().apply {
                    val chunk = ByteArray(8192)
                    while (true) {
                        val read = input.read(chunk)
                        if (read < 0) break
                        // Checked before each write, so reading stops as soon as the cap would be
                        // passed. For example, 1,048,000 bytes buffered plus an 8,192-byte chunk
                        // fails.
                        if (size() + read > maxBytes) error("更新信息过大，已停止读取")
                        write(chunk, 0, read)
                    }
                }.toByteArray()
            }
            if (bytes.size > maxBytes) error("更新信息过大，已停止读取")
            String(bytes, Charsets.UTF_8)
        } finally {
            // The connection is closed on success and on every error.
            connection.disconnect()
        }
    }

    private fun findApkAsset(assets: JSONArray?): JSONObject? {
        if (assets == null) return null
        for (index in 0 until assets.length()) {
            val asset = assets.optJSONObject(index) ?: continue
            val name = asset.optString("name")
            // The first asset with the expected prefix and an .apk ending wins; only the extension
            // ignores case. Other attachments, such as checksum files, are skipped.
            if (name.startsWith("LightXG-") && name.endsWith(".apk", ignoreCase = true)) {
                return asset
            }
        }
        return null
    }

    private fun parseVersionCode(body: String): Int {
        // Tries the version-number table row first, where the number may be in backticks: "| 版本号 |
        // `123` |" gives 123. A number too large for Int falls through to the versionCode line,
        // and then to 0.
        val tableMatch = Regex("""\|\s*版本号\s*\|\s*`?(\d+)`?\s*\|""").find(body)
        tableMatch?.groupValues?.getOrNull(1)?.toIntOrNull()?.let { return it }
        val fallbackMatch = Regex("""versionCode\s*[:=]\s*(\d+)""", RegexOption.IGNORE_CASE).find(body)
        return fallbackMatch?.groupValues?.getOrNull(1)?.toIntOrNull() ?: 0
    }

    private fun parseVersionName(release: JSONObject, body: String): String {
        val tableMatch = Regex("""\|\s*应用程序版本\s*\|\s*`?([^`|\r\n]+)`?\s*\|""").find(body)
        // A table value of 1.2.3 becomes V1.2.3. Otherwise a Vx.y.z pattern is searched in the tag
        // and the name, then the raw tag is used, and last a placeholder.
        tableMatch?.groupValues?.getOrNull(1)?.let { return "V" + it.trim() }
        val tagMatch = Regex("""V\d+\.\d+\.\d+""").find(release.optString("tag_name") + " " + release.optString("name"))
        return tagMatch?.value ?: release.optString("tag_name").ifBlank { "未知版本" }
    }

    private fun parseSha256FromDigest(digest: String): String? {
        val value = digest.trim()
        if (!value.startsWith("sha256:", ignoreCase = true)) return null
        // Keeps the text after the first colon, which must then be exactly 64 hex characters.
        val hash = value.substringAfter(':')
        return hash.takeIf(::isSha256)
    }

    private fun parseSha256FromBody(body: String): String? {
        // The table form is tried before the key-value form.
        val match = Regex("""SHA256\s*\|\s*`?([A-Fa-f0-9]{64})`?""").find(body)
            ?: Regex("""sha256\s*[:=]\s*([A-Fa-f0-9]{64})""", RegexOption.IGNORE_CASE).find(body)
        return match?.groupValues?.getOrNull(1)
    }

    private fun parseChangelog(body: String): String {
        val heading = "## 三、更新日志"
        val start = body.indexOf(heading)
        if (start < 0) return "暂无更新日志。"
        // Content starts at the newline that ends the heading line. A heading at the very end of
        // the body with no newline counts as no changelog.
        val contentStart = body.indexOf('\n', start).takeIf { it >= 0 } ?: return "暂无更新日志。"
        val stopMarkers = listOf("\n---", "\n## 四、开发者留信")
        // The earliest of a horizontal rule or the next known section heading ends the changelog;
        // a marker that isn't found maps to the end of the body.
        val stop = stopMarkers.map { marker ->
            body.indexOf(marker, contentStart).takeIf { it >= 0 } ?: body.length
        }.minOrNull() ?: body.length
        return body.substring(contentStart, stop).trim().takeIf { it.isNotBlank() } ?: "暂无更新日志。"
    }

    private fun sha256(file: File, cancelToken: DownloadCancelToken): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                // A cancel during hashing surfaces as IOException, which the generic catch in
                // downloadAndVerifyOnce reports as Canceled.
                if (cancelToken.isCanceled) throw IOException("下载已取消")
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Two lowercase hex digits per byte give 64 characters, compared with the release checksum
        // ignoring case.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun isSha256(value: String): Boolean =
        value.matches(Regex("[A-Fa-f0-9]{64}"))

    internal fun currentVersionCode(context: Context): Long {
        return context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode
    }
}
