/*
 * Exposes the installed-app list to Compose through InstalledAppCache. rememberInstalledApps loads
 * it on the IO dispatcher and restarts that load whenever the cache's revision flow emits a new
 * value. observedInstalledApps only mirrors the cache's completed flow and never starts a load
 * itself.
 */
package cn.lorreza.lightxgbeta.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.platform.LocalContext
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun clearInstalledAppCache(): Long = InstalledAppCache.clear()

@Composable
internal fun rememberInstalledApps(): State<List<LaunchableApp>?> {
    val context = LocalContext.current.applicationContext
    val cacheRevision by InstalledAppCache.revision.collectAsState()
    // Reloads whenever the cache revision changes; a failed load yields an empty list.
    return produceState<List<LaunchableApp>?>(null, cacheRevision) {
        // The state starts as null, which callers see as "not loaded yet" until this assignment
        // runs.
        value = try {
            withContext(Dispatchers.IO) { InstalledAppCache.load(context) }
        } catch (e: CancellationException) {
            // Rethrown so that cancellation, from leaving composition or a revision change, stops
            // the producer instead of being stored as an empty list.
            throw e
        } catch (e: Exception) {
            emptyList()
        }
    }
}

@Composable
internal fun observedInstalledApps(): State<List<LaunchableApp>?> =
    InstalledAppCache.completed.collectAsState()
