/*
 * Fetches release metadata from every UpdateNode and picks which release and download URL to use.
 * In AUTO mode, latest() keeps only the highest versionCode and then drops candidates whose
 * sha256, APK name or size differ from a reference release. It then ranks the remaining nodes by a
 * cached speed record, which is measured by fully downloading and hashing each APK when no valid
 * record exists. In a fixed mode it reads only the chosen node. Later, select() and downloads()
 * re-apply the user's source preference to the release that was picked. parallel() runs tasks on
 * two threads and turns failures and timeouts into nulls.
 */
package cn.lorreza.lightxgbeta.update

import android.content.Context
import android.os.SystemClock
import java.net.HttpURLConnection
import java.security.MessageDigest
import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

object UpdateSources {

    /**
     * Unlike latest, this ignores the source preference and discards releases flagged
     * policyInvalid. It throws when nothing usable remains.
     */
    fun policyReleases(context: Context): List<AppUpdateManager.ReleaseInfo> =
        parallel(UpdateNode.entries.map { node ->
            Callable { runCatching { AppUpdateManager.readRelease(context, node) }.getOrNull() }
        }).filterNotNull().filterNot(AppUpdateManager.ReleaseInfo::policyInvalid).ifEmpty {
            error("暂时无法检查必要更新，请稍后重试")
        }

    /**
     * Synchronized on the object, so only one call at a time can run speed probes and store the
     * record.
     */
    @Synchronized
    fun latest(context: Context, allowFullSpeedTest: Boolean = true): AppUpdateManager.ReleaseInfo {
        val mode = AppPreferences.getUpdateSourceMode(context)
        if (mode != UpdateSourceMode.AUTO) {
            val node = if (mode == UpdateSourceMode.GITHUB) UpdateNode.GITHUB else UpdateNode.GITEE
            // In a fixed mode a read failure propagates; there is no fallback to the other node.
            return AppUpdateManager.readRelease(context, node)
        }
        val releases = parallel(UpdateNode.entries.map { node ->
            Callable { runCatching { AppUpdateManager.readRelease(context, node) }.getOrNull() }
        }).filterNotNull()
        if (releases.isEmpty()) {
            error("GitHub 和 Gitee 均无法获取有效更新信息，请稍后重试")
        }
        // Example: GitHub reports 120 and Gitee reports 119, so only the GitHub release stays a
        // candidate.
        val newest = releases.maxOf(AppUpdateManager.ReleaseInfo::versionCode)
        val candidates = releases.filter { it.versionCode == newest }
        // GitHub is the reference when it has the newest version; otherwise the first candidate is
        // used.
        val reference = candidates.firstOrNull { it.node == UpdateNode.GITHUB } ?: candidates.first()
        // The reference always matches itself, so verified is never empty.
        val verified = candidates.filter {
            it.sha256.equals(reference.sha256, ignoreCase = true) &&
                it.apkName == reference.apkName &&
                it.apkSize == reference.apkSize
        }
        // A stored record is reused while valid. Otherwise a full download test runs only if
        // allowFullSpeedTest is set; if not, no record is used.
        val record = AppPreferences.getUpdateSpeedRecord(context)?.takeIf {
            it.isValid()
        } ?: if (allowFullSpeedTest) {
            // No overall timeout is set here; each probe is bounded by its own stall watchdog
            // instead.
            val speeds = parallel(verified.map { node ->
                Callable { node.node to probe(context, node) }
            }, timeoutSeconds = null).filterNotNull().toMap()
            val currentTime = System.currentTimeMillis()
            // The record expires one calendar month after the test, computed in the device's time
            // zone.
            val nextAt = Instant.ofEpochMilli(currentTime).atZone(ZoneId.systemDefault())
                .plusMonths(1)
                .toInstant()
                .toEpochMilli()
            // A node whose probe failed gets 0. The record is saved and used only if isValid
            // accepts it at currentTime.
            UpdateSpeedRecord(
                testedAt = currentTime,
                expiresAt = nextAt,
                githubBps = speeds[UpdateNode.GITHUB] ?: 0L,
                giteeBps = speeds[UpdateNode.GITEE] ?: 0L
            ).takeIf { it.isValid(currentTime) }?.also {
                AppPreferences.setUpdateSpeedRecord(context, it)
            }
        } else {
            null
        }
        // With no record, every speed is 0 and maxByOrNull returns the first verified entry,
        // because ties keep the earliest element.
        val chosen = verified.maxByOrNull { record?.speed(it.node) ?: 0L } ?: reference
        // Attaches every verified node's URL so downloads() can offer the other mirrors.
        return chosen.copy(
            downloads = verified.map { UpdateDownload(it.node, it.apkDownloadUrl) }
        )
    }

    fun select(context: Context, info: AppUpdateManager.ReleaseInfo): AppUpdateManager.ReleaseInfo {
        val mode = AppPreferences.getUpdateSourceMode(context)
        if (mode == UpdateSourceMode.AUTO) {
            return info
        }
        val node = if (mode == UpdateSourceMode.GITHUB) UpdateNode.GITHUB else UpdateNode.GITEE
        // Prefers a matching entry in downloads. If none exists, the release's own URL is used,
        // but only when it already came from that node.
        val selected = info.downloads.firstOrNull { it.node == node }
            ?: if (info.node == node) UpdateDownload(node, info.apkDownloadUrl) else null
        checkNotNull(selected) { "所选更新源尚无此版本的匹配安装包，请重新检查更新" }
        return info.copy(
            apkDownloadUrl = selected.url,
            node = node
        )
    }

    fun downloads(
        context: Context,
        info: AppUpdateManager.ReleaseInfo
    ): List<UpdateDownload> {
        val selected = select(context, info)
        val current = UpdateDownload(selected.node, selected.apkDownloadUrl)
        // In AUTO mode the chosen URL comes first, followed by the other mirrors. distinctBy drops
        // the duplicate entry for the chosen node.
        return if (AppPreferences.getUpdateSourceMode(context) == UpdateSourceMode.AUTO) {
            (listOf(current) + selected.downloads).distinctBy { it.node }
        } else {
            listOf(current)
        }
    }

    internal fun <T> parallel(
        tasks: List<Callable<T>>,
        timeoutSeconds: Long? = 25
    ): List<T?> {
        // Only two threads, so any extra tasks queue. The results keep the same order as the
        // tasks.
        val executor = Executors.newFixedThreadPool(2)
        return try {
            val futures = if (timeoutSeconds == null) {
                executor.invokeAll(tasks)
            } else {
                // invokeAll cancels tasks that have not finished by the timeout; future.get then
                // throws and yields null.
                executor.invokeAll(tasks, timeoutSeconds, TimeUnit.SECONDS)
            }
            futures.map { future ->
                runCatching { future.get() }.getOrNull()
            }
        } finally {
            // Interrupts any task that is still running.
            executor.shutdownNow()
        }
    }

    private fun probe(context: Context, info: AppUpdateManager.ReleaseInfo): Long {
        val start = SystemClock.elapsedRealtime()
        val lastActivity = AtomicLong(start)
        val connection = AtomicReference<HttpURLConnection?>(null)
        val stalled = AtomicBoolean(false)
        val watchdog = Executors.newSingleThreadScheduledExecutor()
        // Aborts the download once no data has arrived for 10 seconds.
        val watchdogTask = watchdog.scheduleWithFixedDelay({
            if (SystemClock.elapsedRealtime() - lastActivity.get() >= 10_000) {
                stalled.set(true)
                connection.get()?.disconnect()
            }
        }, 10, 1, TimeUnit.SECONDS)
        var opened: HttpURLConnection? = null
        return try {
            opened = AppNetworkProxy.openHttpConnection(context, info.apkDownloadUrl).apply {
                connectTimeout = 10_000
                readTimeout = 10_000
                setRequestProperty("Accept-Encoding", "identity")
                setRequestProperty("User-Agent", "LightXG-Android")
            }
            connection.set(opened)
            // The stalled flag catches a watchdog disconnect that fired while the connection was
            // still opening.
            check(opened.responseCode == HttpURLConnection.HTTP_OK && !stalled.get())
            // Resets the idle timer after the headers arrive, so the watchdog measures body
            // inactivity from here.
            lastActivity.set(SystemClock.elapsedRealtime())
            // Rejects text responses, such as an HTML error page, before any bytes are counted.
            check(!opened.contentType.orEmpty().contains("text/", ignoreCase = true))
            val digest = MessageDigest.getInstance("SHA-256")
            var bytes = 0L
            opened.inputStream.use { input ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    check(!stalled.get() && !Thread.currentThread().isInterrupted)
                    val read = input.read(buffer)
                    if (read < 0) break
                    if (read != 0) {
                        lastActivity.set(SystemClock.elapsedRealtime())
                        bytes += read.toLong()
                        // Aborts as soon as more bytes arrive than the declared size; a size of
                        // zero or less means no size check.
                        check(info.apkSize <= 0L || bytes <= info.apkSize)
                        digest.update(buffer, 0, read)
                    }
                }
            }
            check(!stalled.get() && bytes > 0L && (info.apkSize <= 0L || bytes == info.apkSize))
            // Builds a lowercase hex SHA-256 and requires it to match the published hash.
            digest.digest().joinToString("") { "%02x".format(it) }
                .also { check(it.equals(info.sha256, ignoreCase = true)) }
            val elapsed = (SystemClock.elapsedRealtime() - start).coerceAtLeast(1L)
            // Bytes per second over the whole probe. Example: 10,000,000 bytes in 4,000 ms gives
            // 2,500,000. The coerceAtLeast(1) call avoids dividing by zero.
            bytes * 1000L / elapsed
        } catch (e: Exception) {
            // Any failed check or I/O error scores the node 0.
            0L
        } finally {
            // Stops the watchdog first, then closes the connection.
            watchdogTask.cancel(false)
            watchdog.shutdownNow()
            connection.set(null)
            opened?.disconnect()
        }
    }
}
