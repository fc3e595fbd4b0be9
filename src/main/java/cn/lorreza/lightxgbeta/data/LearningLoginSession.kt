package cn.lorreza.lightxgbeta.data

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

object LearningLoginSession {
    private var active: Session? = null
    private var attached: Session? = null
    val cookies = CookieManager.getInstance()
    val visible get() = attached != null
    val currentAccount get() = active?.account

    @SuppressLint("SetJavaScriptEnabled")
    suspend fun activate(account: String, context: Context, store: () -> CampusStorage): Lease {
        val current = active
        // Reuses the live WebView when the same account is requested, so its page and login state
        // survive.
        if (current != null && current.account == account) return Lease(current.account)
        // Switching accounts would destroy the WebView that a shown page is using.
        check(!visible) { "学习通网页正在使用" }
        active?.dispose()
        active = null
        val owner = withContext(Dispatchers.IO) {
            store().read("chaoxing", "official-login-owner-v2")
        }
        // A different owner means the stored web state belongs to another account
        if (owner != account) {
            withContext(Dispatchers.IO) {
                // The owner is erased before clearing and recorded only after setup, so an
                // interrupted switch is never attributed to the new account.
                store().write("chaoxing", "official-login-owner-v2", "")
            }
            clearCookies()
            WebStorage.getInstance().deleteAllData()
        }
        LearningApi.configureUserAgent(context)
        // The application context keeps the WebView from holding on to an Activity.
        val web = WebView(context.applicationContext)
        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            userAgentString = LearningApi.currentUserAgent
            allowFileAccess = false
            allowContentAccess = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            useWideViewPort = true
            loadWithOverviewMode = true
        }
        val metrics = context.resources.displayMetrics
        // The WebView is never placed in a window here, so it is sized to the screen by hand.
        web.layout(0, 0, metrics.widthPixels, metrics.heightPixels)
        if (owner != account) web.clearCache(true)
        cookies.apply {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(web, false)
        }
        val session = Session(account, web)
        active = session
        installClients(session)
        withContext(Dispatchers.IO) {
            store().write("chaoxing", "official-login-owner-v2", account)
            store().delete("chaoxing", "browser-owner")
        }
        return Lease(session.account)
    }

    suspend fun clearAllState() {
        check(!visible) { "请先关闭学习通验证页面" }
        active?.dispose()
        active = null
        attached = null
        clearCookies()
        WebStorage.getInstance().deleteAllData()
    }

    suspend fun clearCookies() {
        // removeAllCookies finishes asynchronously; this suspends until its callback fires.
        suspendCancellableCoroutine<Unit> { continuation ->
            cookies.removeAllCookies(ClearCookiesCallback(continuation))
        }
    }

    private class LeaseResponseCallback(
        private val continuation: CancellableContinuation<Unit>,
    ) : ValueCallback<Boolean> {
        override fun onReceiveValue(value: Boolean?) {
            if (continuation.isActive) continuation.resume(Unit)
        }
    }

    private class ClearCookiesCallback(
        private val continuation: CancellableContinuation<Unit>,
    ) : ValueCallback<Boolean> {
        override fun onReceiveValue(value: Boolean?) {
            // Skips resuming if the waiting coroutine was already cancelled.
            if (continuation.isActive) continuation.resume(Unit)
        }
    }
}
