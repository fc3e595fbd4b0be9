/*
 * Caches each update node's metadata body for one minute, locking per node so concurrent reads of
 * one node share a request. invalidate empties every node's entry.
 */
package cn.lorreza.lightxgbeta.update

import android.content.Context
import android.os.SystemClock
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

internal object ReleaseMetadata {
    private val locks = UpdateNode.entries.associateWith { Any() }
    private data class Cached(val at: Long, val body: String)
    private val cache = ConcurrentHashMap<UpdateNode, Cached>()
    fun invalidate() { cache.clear() }
    @Throws(IOException::class)
    fun read(context: Context, node: UpdateNode): String = synchronized(locks.getValue(node)) {
        // Entries older than 60 s, or with negative age, are refetched.
        cache[node]?.takeIf { SystemClock.elapsedRealtime() - it.at in 0 until 60_000 }?.body
            ?: AppUpdateManager.httpGet(context, node.api).also { cache[node] = Cached(SystemClock.elapsedRealtime(), it) }
    }
}
