/*
 * Keeps announcement state in a process-wide StateFlow that initialize loads from private
 * preferences and later calls update. checkForLaunch reads release metadata from every update
 * node, hands the usable notices to chooseAnnouncement and persists the result before publishing
 * it. acknowledge adds an id to the read set the same way. Both write under the object's monitor
 * and change the flow only when commit returns true. checking is true while a fetch is running.
 */
package cn.lorreza.lightxgbeta.update

import android.content.Context
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

object AnnouncementStore {
    private val snapshot = MutableStateFlow(AnnouncementSnapshot())
    val state: StateFlow<AnnouncementSnapshot> = snapshot.asStateFlow()
    private val working = MutableStateFlow(false)
    val checking: StateFlow<Boolean> = working.asStateFlow()
    /**
     * The launch already handled; a repeat call with the same number returns at once, even if that
     * earlier fetch failed.
     */
    private var lastLaunch: Int? = null

    private fun prefs(c: Context) =
        c.getSharedPreferences("announcements_v1", Context.MODE_PRIVATE)

    @Synchronized
    fun initialize(c: Context) {
        val p = prefs(c)
        // A missing or undecodable config becomes null instead of failing startup.
        val notice = runCatching {
            p.getString("config", null)?.let(Announcement::decode)
        }.getOrNull()
        // A stored value of the wrong type also falls back to an empty set; toSet copies so the
        // preferences' own set is not kept.
        val read = runCatching {
            p.getStringSet("read", emptySet()).orEmpty().toSet()
        }.getOrElse { emptySet() }
        snapshot.value = AnnouncementSnapshot(notice, read)
    }

    suspend fun checkForLaunch(c: Context, launch: Int) = withContext(Dispatchers.IO) {
        synchronized(this@AnnouncementStore) {
            // lastLaunch is claimed before fetching, so a concurrent call with the same launch
            // skips rather than fetching twice.
            if (lastLaunch == launch) return@withContext
            lastLaunch = launch
            working.value = true
        }
        try {
            // 并行读取每个节点的 Release，丢弃不可用的结果。
            val loaded = UpdateSources.parallel(
                UpdateNode.entries.map { node ->
                    Callable {
                        runCatching {
                            val release = JSONObject(ReleaseMetadata.read(c, node))
                            // Drafts and prereleases fail this require, so runCatching turns them
                            // into null just like an unreadable node.
                            require(!release.optBoolean("draft") && !release.optBoolean("prerelease"))
                            Announcement.parse(release.getString("body"))
                        }.getOrNull()
                    }
                },
            ).filterNotNull()
            synchronized(this@AnnouncementStore) {
                val current = snapshot.value
                val next = chooseAnnouncement(current.notice, loaded)
                // When there is no candidate, or it equals the cached notice, preferences are not
                // rewritten and the flow does not emit.
                if (next == null || next == current.notice) return@withContext
                val saved = prefs(c).edit()
                    .putString("config", next.json().toString())
                    .commit()
                // commit is synchronous; on failure the old snapshot stays, so memory never runs
                // ahead of storage.
                if (saved) snapshot.value = current.copy(notice = next)
            }
        } catch (e: CancellationException) { throw e }
        catch (_: Exception) {
            // 元数据暂时不可读时，缓存和已读状态保持不变。
        } finally {
            // Runs on every exit, including cancellation and the early returns above.
            working.value = false
        }
    }

    suspend fun acknowledge(c: Context, id: String): Boolean = withContext(Dispatchers.IO) {
        synchronized(this@AnnouncementStore) {
            val current = snapshot.value
            // Acknowledging an id that is already read gives an equal set, which is still written.
            val updated = current.read + id
            val ok = prefs(c).edit().putStringSet("read", updated).commit()
            if (ok) snapshot.value = current.copy(read = updated)
            ok
        }
    }
}
