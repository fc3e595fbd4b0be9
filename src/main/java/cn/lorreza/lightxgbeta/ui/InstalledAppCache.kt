/*
 * Caches the list of apps that have a launcher activity, and queries again only when a revision
 * counter has moved since the last query. Both clear and a package added/removed/replaced receiver
 * bump that counter; the receiver is registered on the first load, and clear also drops the cached
 * list. A mutex serializes load and clear, and completed republishes each freshly queried list.
 */
package cn.lorreza.lightxgbeta.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal object InstalledAppCache {
    private val mutex = Mutex()
    private var cached: List<LaunchableApp>? = null
    /**
     * Starts at -1 while revision starts at 0 and only rises, so the first load always queries.
     */
    private var cachedRevision = -1L
    private var registered = false
    val revision = MutableStateFlow(0L)
    val completed = MutableStateFlow<List<LaunchableApp>?>(null)

    /**
     * The postfix increment makes the returned value the revision from before this bump.
     */
    suspend fun clear(): Long = mutex.withLock {
        cached = null
        cachedRevision = -1L
        completed.value = null
        revision.value++
    }

    suspend fun load(context: Context): List<LaunchableApp> = mutex.withLock {
        if (!registered) {
            ContextCompat.registerReceiver(
                context,
                object : BroadcastReceiver() {
                    override fun onReceive(context: Context, intent: Intent) {
                        revision.value++
                    }
                },
                IntentFilter(Intent.ACTION_PACKAGE_ADDED).apply {
                    addAction(Intent.ACTION_PACKAGE_REMOVED)
                    addAction(Intent.ACTION_PACKAGE_REPLACED)
                    addDataScheme("package")
                },
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
            registered = true
        }
        var requested: Long
        var fresh: List<LaunchableApp>
        // Retry while package changes arrive during the query.
        do {
            currentCoroutineContext().ensureActive()
            // Example: a query starts at revision 3 and a broadcast moves it to 4 mid-query, so
            // the loop runs again and the stored list is tagged 4.
            requested = revision.value
            if (cachedRevision == requested) return@withLock cached.orEmpty()
            val packageManager = context.packageManager
            // distinctBy keeps one entry per package, the first launcher activity returned for it,
            // and the result is then sorted by label.
            fresh = packageManager.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
                .distinctBy { it.activityInfo.packageName }
                .map { LaunchableApp(it.activityInfo.packageName, it.loadLabel(packageManager).toString()) }
                .sortedBy { it.label }
        } while (revision.value != requested)
        cached = fresh
        cachedRevision = requested
        completed.value = fresh
        fresh
    }
}
