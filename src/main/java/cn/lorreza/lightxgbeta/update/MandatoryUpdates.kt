/*
 * Keeps the release whose update policy may force an upgrade, stores it in private preferences and
 * publishes it through required only while its policy requires the installed version code. check
 * fetches policy releases off the main thread, observe picks one with choosePolicyRelease, commits
 * it and refreshes the gate, and initialize restores the stored release at startup. The
 * synchronized methods share cached, while checkLock and lastAttempt keep checks one at a time and
 * throttled.
 */
package cn.lorreza.lightxgbeta.update

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import java.io.File
import java.net.URI
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import org.json.JSONArray
import org.json.JSONObject

object MandatoryUpdates {
    private val state = MutableStateFlow<AppUpdateManager.ReleaseInfo?>(null)
    val required: StateFlow<AppUpdateManager.ReleaseInfo?> = state.asStateFlow()
    private val signals = MutableStateFlow(0L)
    val businessSuccess: StateFlow<Long> = signals.asStateFlow()
    private var cached: AppUpdateManager.ReleaseInfo? = null
    internal val checkLock = Mutex()
    internal var lastAttempt = -1L
    /**
     * The increment reads then writes, so the lock keeps concurrent callers from losing a count.
     */
    @Synchronized fun businessDataSucceeded() { signals.value++ }
    internal fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("mandatory_updates_v1", Context.MODE_PRIVATE)
    @Synchronized fun initialize(c: Context) {
        // Any parse or validation failure in decode, including a failed require, yields null, so a
        // damaged stored release opens no gate.
        cached = runCatching { prefs(c).getString("release", null)?.let { decode(c, JSONObject(it)) } }.getOrNull()
        refreshGate(c)
    }
    private fun refreshGate(c: Context) { state.value = cached?.takeIf { it.policy?.requires(AppUpdateManager.currentVersionCode(c)) == true } }
    @Synchronized fun observe(c: Context, releases: List<AppUpdateManager.ReleaseInfo>): Boolean {
        // With no release carrying a policy or an invalid marker, nothing is stored; this counts
        // as success only when nothing was cached before.
        if (releases.none { it.policy != null || it.policyInvalid }) return cached == null
        val chosen = choosePolicyRelease(cached, releases) ?: return false
        // commit writes synchronously, so memory and the gate change only after the release is
        // stored.
        if (!prefs(c).edit().putString("release", encode(c, chosen).toString()).commit()) return false
        cached = chosen; refreshGate(c); return true
    }
    suspend fun check(c: Context, explicit: Boolean = false): Boolean = withContext(Dispatchers.IO) {
        // A check already running makes this call return false at once instead of waiting.
        if (!checkLock.tryLock()) return@withContext false
        try {
            val now = SystemClock.elapsedRealtime()
            if (!explicit) {
                // A day already marked as checked counts as success without a network request.
                if (prefs(c).getString("checkedDay", "") == LocalDate.now().toString()) return@withContext true
                // Non-explicit checks are throttled to one attempt per 15 minutes.
                if (lastAttempt >= 0 && now - lastAttempt in 0 until 15L * 60 * 1000) return@withContext true
            }
            // Set before fetching, so a failed attempt also starts the 15 minute window.
            lastAttempt = now
            // An explicit check drops the cached metadata bodies so fresh data is fetched.
            if (explicit) ReleaseMetadata.invalidate()
            if (!observe(c, UpdateSources.policyReleases(c))) return@withContext false
            prefs(c).edit().putString("checkedDay", LocalDate.now().toString()).apply()
            true
        } catch (e: CancellationException) {
            // Cancellation is rethrown so it still reaches the coroutine instead of turning into
            // false.
            throw e
        } catch (e: Exception) {
            false
        } finally {
            // Reached only after tryLock succeeded, so the mutex is held here.
            checkLock.unlock()
        }
    }
    private fun encode(c: Context, r: AppUpdateManager.ReleaseInfo) = JSONObject().apply {
        put("versionCode", r.versionCode); put("versionName", r.versionName); put("title", r.title); put("publishedAt", r.publishedAt)
        put("releaseUrl", r.releaseUrl); put("apkName", r.apkName); put("apkSize", r.apkSize); put("apkDownloadUrl", r.apkDownloadUrl)
        // policy!! holds because only releases picked by choosePolicyRelease, which all have a
        // policy, are encoded.
        put("sha256", r.sha256); put("changelog", r.changelog); put("node", r.node.name); put("policy", r.policy!!.json(c.packageName))
        put("downloads", JSONArray(r.downloads.map { JSONObject().put("node", it.node.name).put("url", it.url) }))
    }
    private fun decode(c: Context, j: JSONObject): AppUpdateManager.ReleaseInfo {
        fun releaseUrl(value: String) = value.also {
            // Stored links must use https to github.com or gitee.com with no user info; anything
            // else throws.
            val uri = URI(it); require(uri.scheme == "https" && uri.host in setOf("github.com", "gitee.com") && uri.userInfo == null)
        }
        val code = j.getInt("versionCode"); require(code > 0)
        val digest = j.getString("sha256"); require(digest.matches(Regex("[a-fA-F0-9]{64}")))
        // The name must be a bare file name ending in .apk, with no path separators.
        val name = j.getString("apkName"); require(name == File(name).name && !name.contains('\\') && name.endsWith(".apk"))
        return AppUpdateManager.ReleaseInfo(
            code, j.getString("versionName"), j.getString("title"), j.getString("publishedAt"),
            releaseUrl(j.getString("releaseUrl")), name,
            j.getLong("apkSize"), releaseUrl(j.getString("apkDownloadUrl")), digest, j.getString("changelog"),
            UpdateNode.valueOf(j.getString("node")), j.getJSONArray("downloads").let { a -> (0 until a.length()).map {
                val e = a.getJSONObject(it); UpdateDownload(UpdateNode.valueOf(e.getString("node")), releaseUrl(e.getString("url")))
            } },
            UpdatePolicy.decode(j.getJSONObject("policy"), c.packageName, code))
    }
}

/**
 * Picks the policy release to store, or null to refuse. Only valid policies at the highest
 * revision count, and they must all be equal; for example revisions 2 and 3 leave only the
 * revision 3 releases, and two differing revision 3 policies give null.
 */
fun choosePolicyRelease(
    previous: AppUpdateManager.ReleaseInfo?, releases: List<AppUpdateManager.ReleaseInfo>,
): AppUpdateManager.ReleaseInfo? {
    val valid = releases.filter { it.policy != null && !it.policyInvalid }; if (valid.isEmpty()) return null
    val revision = valid.maxOf { it.policy!!.revision }
    val top = valid.filter { it.policy!!.revision == revision }
    if (top.map { it.policy }.distinct().size != 1) return null
    val policy = top[0].policy
    // A revision lower than the stored one, or the same revision with a different policy, is
    // rejected.
    if (previous?.policy?.let { revision < it.revision || revision == it.revision && policy != it } == true) return null
    // The highest version code wins; on a tie the GITHUB node wins, since true sorts above false.
    val target = top.maxWith(compareBy({ it.versionCode }, { it.node == UpdateNode.GITHUB }))
    // At the same revision, a previously chosen release with a higher version code is kept.
    if (previous?.policy?.let { revision == it.revision && previous.versionCode > target.versionCode } == true) return previous
    // Releases with the same version, hash (case ignored), file name and size become the download
    // mirrors of the result.
    val same = top.filter { it.versionCode == target.versionCode && it.sha256.equals(target.sha256, true) && it.apkName == target.apkName && it.apkSize == target.apkSize }
    return target.copy(downloads = same.map { UpdateDownload(it.node, it.apkDownloadUrl) })
}
