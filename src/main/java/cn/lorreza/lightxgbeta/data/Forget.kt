/*
 * Erases an account's login trace by clearing the stored owner, web cache, active session, cookies
 * and all WebStorage data.
 */
package cn.lorreza.lightxgbeta.data

import android.webkit.WebStorage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun LearningLoginSession.forget(account: String, store: () -> CampusStorage) {
    val owner = withContext(Dispatchers.IO) { readOwner(store) }
    // Does nothing unless the account is the active one or the stored owner.
    if (active?.account != account && owner != account) return
    if (visible) error("Check failed.")
    withContext(Dispatchers.IO) { clearOwner(store) }
    active?.web?.clearCache(/* includeDiskFiles = */ true)
    active?.dispose()
    active = null
    clearCookies()
    WebStorage.getInstance().deleteAllData()
}
