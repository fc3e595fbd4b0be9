/*
 * Keeps a single login WebView session that belongs to one account, and hands out Lease handles
 * that confirm, on every use, that their session is still the active one. activate creates or
 * reuses the Session and wipes cookies and web storage when the stored owner differs from the
 * requested account. attach and detach switch visibility, which starts or cancels a polling job
 * that fills credentials and submits the form through advance. Raising the navigation counter
 * makes in-flight fill work stop at its next epoch comparison. Lease also moves cookies between
 * the WebView's CookieManager and outside HTTP calls.
 */
package cn.lorreza.lightxgbeta.data

import android.content.Context
import android.os.SystemClock
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import java.net.URI
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

/**
 * 学习通官方网页登录会话。
 */
object LearningLoginSession {
    /**
     * Storage key that records which account owns the shared cookie and web storage state;
     * activate compares it with the requested account to decide whether to wipe.
     */
    private const val OWNER = "official-login-owner-v2"

    /**
     * A pending JavaScript alert or confirm dialog. The JsResult is kept so the user's answer can
     * be sent back to the page.
     */
    class Prompt internal constructor(
        val message: String,
        val confirm: Boolean,
        internal val result: JsResult
    )

    /**
     * Bound to whichever session is active when it is built; construction throws
     * IllegalStateException if no session is active or the account differs. Every member checks
     * first, so after an account switch or dispose, any use throws CancellationException instead
     * of touching a destroyed WebView.
     */
    class Lease internal constructor(account: String) {
        private val session = checkNotNull(active)
        init { check(session.account == account) }
        fun check() = session.check()
        fun web(): WebView { check(); return session.web }
        val status: StateFlow<String> get() { check(); return session.status }
        val prompt: StateFlow<Prompt?> get() { check(); return session.prompt }
        fun answer(prompt: Prompt, accept: Boolean) {
            check()
            // Stale answers are dropped: if flush, idle, dispose or an earlier answer already
            // cleared or replaced the prompt, its JsResult is not completed again here.
            if (session.prompt.value != prompt) return
            session.prompt.value = null
            if (accept) prompt.result.confirm() else prompt.result.cancel()
        }

        /**
         * Blocks the calling thread until the main-thread lookup finishes, and yields an empty
         * string when the jar holds no cookie for the URL.
         */
        @Throws(InterruptedException::class)
        fun cookieHeader(address: String): String = runBlocking(Dispatchers.Main.immediate) {
            check(); cookies.getCookie(LearningApi.safeUrl(address)).orEmpty()
        }

        /**
         * Copies every Set-Cookie header into the WebView jar for the same URL, one at a time.
         * Header names match case-insensitively and null value lists are skipped. Each setCookie
         * is awaited through CookieCallback, so the call returns only after the manager has
         * acknowledged all of them.
         */
        @Throws(InterruptedException::class)
        fun response(address: String, headers: Map<String, List<String>?>) {
            runBlocking(Dispatchers.Main.immediate) {
                check()
                headers.filterKeys { it.equals("Set-Cookie", true) }.values.flatMap { it.orEmpty() }
                    .forEach {
                        suspendCancellableCoroutine<Unit> { cont ->
                            cookies.setCookie(LearningApi.safeUrl(address), it, CookieCallback(cont))
                        }
                    }
            }
        }

        /**
         * Splits the cookie string on ';' and returns the value of the first _uid or UID entry, or
         * null. For example, "a=1; _uid=42" yields "42".
         */
        fun identity(): String? {
            check()
            return cookies.getCookie("https://mooc2-ans.chaoxing.com/visit/interaction").orEmpty().split(';')
                .firstOrNull { it.substringBefore('=').trim() in setOf("_uid", "UID") }
                ?.substringAfter('=')
        }
    }

    internal class Credentials(val username: String, val password: String)

    /**
     * Per-account WebView state. Fields that hold an epoch are compared with navigation so that
     * work started before a page change can tell it is outdated.
     */
    internal class Session(
        val account: String,
        val web: WebView
    ) {
        /**
         * Supervisor scope on the main thread, so one failing child does not cancel the others;
         * dispose cancels it.
         */
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        val status = MutableStateFlow("正在打开学习通官方登录页…")
        val prompt = MutableStateFlow<Prompt?>(null)
        var credentials: Credentials? = null
        var failure: String? = null
        /**
         * Epoch counter raised by flush, idle and completeCourseRedirect; polling and advance stop
         * acting once it changes.
         */
        var navigation = 0L
        /**
         * This field, fallbackEpoch and foregroundRetryEpoch store the epoch in which the first
         * click, the function fallback and the foreground retry were issued, so each happens at
         * most once per epoch. Starting at -1 while navigation starts at 0 keeps epoch 0
         * unattempted.
         */
        var attemptEpoch = -1L
        var fallbackEpoch = -1L
        var foregroundRetryEpoch = -1L
        var submitAt = 0L
        var visible = false
        var visibleSince = 0L
        var fillJob: Job? = null
        var lastFilled: LearningLoginPage.Filled? = null
        var lastAuth: JSONObject? = null

        /**
         * Compares by identity, so a new Session for the same account still invalidates leases of
         * the old one.
         */
        fun check() { if (active !== this) throw CancellationException("学习通账号已切换") }
        /**
         * Starts at most one polling job while the page is shown. Every 250 ms for up to 12 s,
         * roughly 48 rounds, it inspects form pages and fills only empty fields. It stops once
         * visibility, the epoch or the credentials change, or when a fill happened but an error,
         * captcha or dialog needs the user.
         */
        fun prefillWhenVisible() {
            val current = fillJob
            if (!visible || current?.isActive == true) return
            val startedNavigation = navigation
            fillJob = scope.launch {
                val deadline = SystemClock.elapsedRealtime() + 12_000L
                while (visible && navigation == startedNavigation &&
                    SystemClock.elapsedRealtime() < deadline && credentials != null
                ) {
                    if (LearningLoginPage.isForm(web.url.orEmpty())) {
                        val authState = LearningLoginPage.inspect(web)
                        // Checked again after each suspension, because the page may navigate while
                        // scripts run.
                        if (navigation != startedNavigation) return@launch
                        val filled = advance(this@Session, startedNavigation, authState, onlyEmpty = true)
                        if (navigation != startedNavigation) return@launch
                        if (filled != null && (authState?.optBoolean("error") == true ||
                            authState?.optBoolean("captcha") == true || prompt.value != null)) return@launch
                    }
                    delay(250L)
                }
            }
        }
        /**
         * Cancelling the scope first keeps fill jobs from touching the WebView after destroy.
         * Cancelling the dialog releases page script that is waiting for it.
         */
        fun dispose() {
            scope.cancel(); prompt.value?.result?.cancel(); prompt.value = null
            web.stopLoading(); (web.parent as? ViewGroup)?.removeView(web); web.destroy()
        }
    }

    internal var active: Session? = null
    val visible: Boolean get() = active?.visible == true
    val currentAccount get() = active?.account
    private var attached: Lease? = null
    internal val cookies get() = CookieManager.getInstance()

    /**
     * Fills credentials, then decides whether to submit. If the epoch moved during the fill, it
     * returns null without recording anything.
     */
    internal suspend fun advance(
        session: Session,
        epoch: Long,
        state: JSONObject?,
        onlyEmpty: Boolean
    ): LearningLoginPage.Filled? {
        val credentials = session.credentials ?: return null
        val filled = LearningLoginPage.fill(session.web, credentials.username, credentials.password, onlyEmpty)
        if (session.navigation != epoch) return null
        session.lastFilled = filled
        if (state != null) session.lastAuth = state
        // Submission goes ahead only when the fill is ready, the state is present and reports the
        // page script loaded, and nothing is blocking: no error, captcha, script error or open
        // dialog.
        val blocked = state?.optBoolean("error") == true || state?.optBoolean("captcha") == true ||
            state?.optBoolean("scriptError") == true || session.prompt.value != null
        // The fill description is shown only before this epoch's first click; after that, request
        // progress replaces it.
        if (filled != null && session.attemptEpoch != epoch) session.status.value = filled.description
        if (blocked || filled == null || !filled.ready || state == null || !state.optBoolean("script")) return filled
        // Only one branch runs per call. The first call clicks. A later call with sent still 0
        // more than 1200 ms after the click uses the function fallback once. A call after that,
        // with sent still 0 and the page visible for over 1200 ms, makes the single foreground
        // retry.
        if (session.attemptEpoch != epoch) {
            session.attemptEpoch = epoch
            session.submitAt = SystemClock.elapsedRealtime()
            LearningLoginPage.submit(session.web)
        } else if (state.optInt("sent") == 0 && session.fallbackEpoch != epoch &&
            SystemClock.elapsedRealtime() - session.submitAt > 1200L
        ) {
            // 首次点击后仍未发出请求时，改用官方函数接续一次。
            session.fallbackEpoch = epoch
            LearningLoginPage.submit(session.web, true)
        } else if (session.visible && state.optInt("sent") == 0 && session.foregroundRetryEpoch != epoch &&
            SystemClock.elapsedRealtime() - session.visibleSince > 1200L
        ) {
            // 页面在前台可见一段时间后仍未发出请求，再做一次前台接续。
            session.foregroundRetryEpoch = epoch
            LearningLoginPage.submit(session.web, true, true)
        }
        session.status.value = if (state.optInt("sent") > 0) "官网已发出登录请求，正在等待结果…" else "正在执行官网登录按钮…"
        return filled
    }

    internal fun safe(value: String): String? = runCatching {
        val uri = URI(value)
        val host = uri.host.orEmpty().lowercase()
        require(uri.userInfo == null && (host == "chaoxing.com" || host.endsWith(".chaoxing.com")) &&
            uri.scheme in setOf("https", "http") &&
            uri.port in (if (uri.scheme == "https") setOf(-1, 443) else setOf(-1, 80)))
        if (uri.scheme == "https") value else "https://${uri.rawAuthority.removeSuffix(":80")}${uri.rawPath.orEmpty()}${uri.rawQuery?.let { "?$it" }.orEmpty()}"
    }.getOrNull()

    /**
     * Reuses the active session for the same account. Otherwise it refuses while the page is
     * visible and disposes the old session. When the stored owner differs, it blanks the owner key
     * and wipes cookies and storage before building the new session, then clears that WebView's
     * cache. Only after that does it record the new owner.
     */
    suspend fun activate(
        context: Context,
        account: String,
        store: () -> CampusStorage
    ): Lease = withContext(Dispatchers.Main.immediate) {
        active?.takeIf { it.account == account } ?: run {
            check(!visible) { "学习通网页正在使用" }
            active?.dispose()
            active = null
            val owner = withContext(Dispatchers.IO) { store().read("chaoxing", OWNER) }
            // A different owner means the stored web state belongs to another account
            if (owner != account) {
                withContext(Dispatchers.IO) {
                    store().write("chaoxing", OWNER, "")
                }
                clearCookies()
                WebStorage.getInstance().deleteAllData()
            }
            LearningApi.configureUserAgent(context)
            activateSession(context, account).also { session ->
                if (owner != account) session.web.clearCache(true)
                withContext(Dispatchers.IO) {
                    store().write("chaoxing", OWNER, account)
                    store().delete("chaoxing", "browser-owner")
                }
            }
        }
        // Built after active is set, so the Lease constructor's account check passes.
        Lease(account)
    }

    private fun activateSession(context: Context, account: String): Session {
        active?.dispose()
        // Built on the application context rather than the caller's, and assigned to active before
        // it is configured.
        return Session(account, WebView(context.applicationContext)).also { session ->
            active = session
            with(session.web) {
                settings.apply {
                    javaScriptEnabled = true
                    domStorageEnabled = true
                    databaseEnabled = true
                    userAgentString = LearningApi.currentUserAgent
                    allowFileAccess = false
                    allowContentAccess = false
                    mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                    useWideViewPort = true
                    loadWithOverviewMode = true
                    setSupportMultipleWindows(false)
                }
                val metrics = context.resources.displayMetrics
                // Gives the detached WebView full-screen dimensions, so pages load with a real
                // viewport before attach shows them.
                layout(0, 0, metrics.widthPixels, metrics.heightPixels)
                cookies.setAcceptCookie(true)
                cookies.setAcceptThirdPartyCookies(this, false)
                installClients(session)
            }
        }
    }

    private fun installClients(session: Session) {
        session.web.webViewClient = SessionWebViewClient(session)
        session.web.webChromeClient = PromptChromeClient(session)
    }

    /**
     * Resumes the waiting coroutine whatever result the manager reports; the guard skips a
     * continuation that has already completed.
     */
    private class CookieCallback(
        val cont: CancellableContinuation<Unit>
    ) : ValueCallback<Boolean> {
        override fun onReceiveValue(v: Boolean?) {
            if (!cont.isCompleted) cont.resume(Unit)
        }
    }

    /**
     * The dialog is cancelled at once when the page is hidden, the session is stale or has failed,
     * or another dialog is pending; compareAndSet keeps at most one pending prompt.
     */
    private fun offerPrompt(s: Session, message: String, confirm: Boolean, result: JsResult) {
        if (!s.visible || active !== s || s.failure != null) {
            result.cancel()
            return
        }
        if (!s.prompt.compareAndSet(null, Prompt(message, confirm, result))) result.cancel()
    }

    fun prepare(lease: Lease, username: String, password: String, accepted: Boolean) {
        lease.check()
        check(accepted) { "尚未同意学习通协议" }
        active!!.credentials = Credentials(username, password)
    }

    /**
     * Overwrites the fields (onlyEmpty false) and may submit in the same pass. The lease and epoch
     * are checked again after each suspension. If the form is not ready, it throws
     * IllegalStateException carrying the fill description.
     */
    suspend fun login(lease: Lease, username: String, password: String, accepted: Boolean) {
        withContext(Dispatchers.Main.immediate) {
            prepare(lease, username, password, accepted)
            val s = active!!
            s.failure = null
            val epoch = s.navigation
            val state = LearningLoginPage.inspect(s.web)
            lease.check()
            check(s.navigation == epoch) { "官方登录页已更新，请重新确认后再次登录" }
            val filled = advance(s, epoch, state, onlyEmpty = false)
            lease.check()
            check(s.navigation == epoch) { "官方登录页已更新，请重新确认后再次登录" }
            check(filled?.ready == true) { filled?.description ?: "官方登录页尚未就绪" }
        }
    }

    /**
     * Counters are clamped to 0..100 and the HTTP code to 0..599. Form pages show only their path,
     * other pages only a category. The temporary Lease passes its check because it uses the active
     * session's own account.
     */
    fun diagnostics(): String = active?.let { s ->
        val current = runCatching { URI(s.web.url.orEmpty()) }.getOrNull()
        buildString {
            append("网页位置: ")
            append(
                if (LearningLoginPage.isForm(s.web.url.orEmpty())) current?.path
                else if (current?.host == "mooc2-ans.chaoxing.com") "课程站点" else "其他官网页面"
            )
            append("\n当前阶段: ").append(s.status.value).append('\n')
            s.lastFilled?.let {
                append("填写状态: ").append(it.description)
                    .append("；协议就绪: ").append(it.agreement)
                    .append("；按钮就绪: ").append(it.button).append('\n')
            }
            s.lastAuth?.let {
                append("DOM就绪: ").append(it.optBoolean("dom"))
                    .append("；官方脚本就绪: ").append(it.optBoolean("script")).append('\n')
                append("按钮调用: ").append(it.optInt("clicks").coerceIn(0, 100))
                    .append("；官方函数接续: ").append(it.optInt("direct").coerceIn(0, 100))
                    .append("；前台接续: ").append(it.optInt("foreground").coerceIn(0, 100)).append('\n')
                append("官方登录请求数: ").append(it.optInt("sent").coerceIn(0, 100))
                    .append("；完成数: ").append(it.optInt("completed").coerceIn(0, 100))
                    .append("；HTTP: ").append(it.optInt("http").coerceIn(0, 599)).append('\n')
                append("官网认证结果: ").append(if (it.isNull("accepted")) "尚未收到" else it.optBoolean("accepted")).append('\n')
                append("页面错误提示可见: ").append(it.optBoolean("error"))
                    .append("；验证控件可见: ").append(it.optBoolean("captcha"))
                    .append("；官网二次验证标志: ").append(it.optBoolean("twoFactor")).append('\n')
                append("官方按钮脚本异常: ").append(it.optBoolean("scriptError")).append('\n')
            }
            append("官方会话身份字段存在: ").append(Lease(s.account).identity() != null)
        }
    } ?: "尚无官方网页登录记录"

    /**
     * Raises the epoch so pending fills stop, then wipes cookies, history, form data, cache and
     * web storage before loading a blank page. clearCookies can time out after 5 s.
     */
    suspend fun flush(lease: Lease) {
        withContext(Dispatchers.Main.immediate) {
            val web = lease.web()
            val s = active!!
            s.navigation += 1
            s.prompt.value?.result?.cancel()
            s.prompt.value = null
            web.stopLoading()
            clearCookies(); web.clearHistory(); web.clearFormData(); web.clearCache(true)
            WebStorage.getInstance().deleteAllData()
            web.loadUrl("about:blank")
        }
    }

    /**
     * Returns true at once when the page is not a login form, including when it has no URL. On a
     * form, it returns false without the identity cookie; with the cookie, it raises the epoch so
     * polling stops.
     */
    suspend fun completeCourseRedirect(lease: Lease): Boolean = withContext(Dispatchers.Main.immediate) {
        val web = lease.web()
        val s = active!!
        if (web.url?.let(LearningLoginPage::isForm) != true) {
            return@withContext true
        }
        if (lease.identity() == null) return@withContext false
        s.navigation += 1
        s.status.value = "正在恢复学习通课程会话…"
        true
    }

    /**
     * Removes the WebView from any earlier parent so the caller can add it, marks it visible,
     * resumes it and starts polling.
     */
    fun attach(lease: Lease): WebView {
        val web = lease.web()
        attached = lease
        active!!.visible = true
        active!!.visibleSince = SystemClock.elapsedRealtime()
        (web.parent as? ViewGroup)?.removeView(web)
        web.onResume()
        active!!.prefillWhenVisible()
        return web
    }

    /**
     * A rejected request falls back to LearningApi.LOGIN. The page reloads only if the current URL
     * fails safe, or if it differs from the target while not both being form pages.
     */
    fun openForInteraction(lease: Lease, requested: String) {
        val web = lease.web()
        val target = safe(requested) ?: LearningApi.LOGIN
        val currentUrl = web.url.orEmpty()
        val sameFormFamily = LearningLoginPage.isForm(currentUrl) && LearningLoginPage.isForm(target)
        if (safe(currentUrl) == null || !sameFormFamily && currentUrl != target) {
            web.loadUrl(target)
        }
        active!!.prefillWhenVisible()
    }

    /**
     * Only the lease that last attached can detach. runCatching absorbs a stale lease's
     * CancellationException so that attached is still cleared.
     */
    fun detach(lease: Lease) {
        if (attached !== lease) return
        runCatching {
            (lease.web().parent as? ViewGroup)?.removeView(lease.web())
            active!!.visible = false
            // 离开界面立即取消预填。
            active!!.fillJob?.cancel()
        }
        attached = null
    }

    /**
     * Does nothing while this lease's page is shown. Otherwise it raises the epoch, cancels any
     * dialog and blanks the page.
     */
    suspend fun idle(lease: Lease) {
        withContext(Dispatchers.Main.immediate) {
            val web = lease.web()
            val s = active!!
            if (attached === lease && s.visible) return@withContext
            s.navigation += 1; s.prompt.value?.result?.cancel(); s.prompt.value = null
            web.stopLoading(); web.loadUrl("about:blank")
        }
    }

    /**
     * When the account is active, it wipes all state before disposing. The owner key is cleared
     * only if it names this account.
     */
    suspend fun forget(account: String, store: () -> CampusStorage) {
        withContext(Dispatchers.Main.immediate) {
            if (active?.account == account) {
                flush(Lease(account))
                active?.dispose()
                active = null
                attached = null
            }
            withContext(Dispatchers.IO) { if (readOwner(store) == account) clearOwner(store) }
        }
    }

    /** 清除所有官方网页登录状态。 */
    suspend fun clearAllState() {
        // Refuses while the page is visible, then disposes the session and wipes cookies and
        // storage for every account.
        withContext(Dispatchers.Main.immediate) {
            check(!visible) { "请先关闭学习通验证页面" }
            active?.dispose()
            active = null
            attached = null
            clearCookies()
            // 系统 WebStorage 是全局层，全部账号注销时一并清空。
            WebStorage.getInstance().deleteAllData()
        }
    }

    /**
     * Waits up to 5 s for the removal callback, then flushes the jar to storage. On timeout it
     * throws TimeoutCancellationException and skips the flush.
     */
    internal suspend fun clearCookies() {
        withTimeout(5_000) {
            suspendCancellableCoroutine<Unit> { cont -> cookies.removeAllCookies(CookieCallback(cont)) }
        }
        cookies.flush()
    }
}
