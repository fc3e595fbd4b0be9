/*
 * Fetches pages from the learning site with HttpURLConnection, using cookies from a browser lease.
 * It follows redirects by hand and turns verification pages, lost sessions, rate limits and
 * oversized replies into typed exceptions. request() runs up to eight hops, starts each one at
 * least a second after the previous request, reads cookies from the lease per URL and passes
 * response headers back to it. page() adds Jsoup parsing and login-page detection on top. cancel()
 * sets a volatile flag and disconnects the live connection, and ensureActive() checks that flag
 * and the caller's checkActive hook between steps.
 */
package cn.lorreza.lightxgbeta.data

import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URISyntaxException
import java.net.URL
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import org.jsoup.Jsoup
import org.jsoup.nodes.Document

class LearningClient {
    /**
     * Must be set before request() or page(); otherwise checkNotNull throws IllegalStateException
     * with the session message.
     */
    var browser: LearningLoginSession.Lease? = null
    var userAgent = LearningApi.currentUserAgent
    /**
     * Called by ensureActive() after the cancelled check, so a caller can abort a sync by throwing
     * from it.
     */
    var checkActive: () -> Unit = {}
    @Volatile private var cancelled = false
    /**
     * elapsedRealtime() at the start of the previous request, used to space requests one second
     * apart.
     */
    private var lastRequestAt = 0L
    /**
     * Holds the connection in flight so cancel() on another thread can disconnect it.
     */
    private val connection = AtomicReference<HttpURLConnection?>()
    private var trace = RequestDiagnostics.standalone("学习通待办")

    fun cancel() {
        cancelled = true
        // getAndSet hands the connection to exactly one caller, and the blocked read in request()
        // then fails with an IOException.
        val active = connection.getAndSet(null)
        active?.disconnect()
    }

    private fun ensureActive() {
        if (cancelled) throw CancellationException("学习通同步已停止")
        checkActive()
    }

    fun beginTrace() {
        // Starts a new trace for later requests and report(); observations are kept, not cleared.
        trace = RequestDiagnostics.standalone("学习通待办")
    }

    fun report(error: Exception) = RequestDiagnostics.report(trace, error)

    private val observations = ArrayDeque<String>()

    /**
     * 只保存请求方式、页面类型、HTTP 状态和登录失效判定说明，最多 12 条；
     * 不记录 Cookie、Token 或课程数据。
     */
    fun diagnostics(): String {
        val text = observations.joinToString("\n")
        return text.ifBlank { "尚无数据接口请求记录" }
    }

    private fun observe(value: String) {
        // Drops the oldest entry once 12 are stored, so the list never grows past 12.
        if (observations.size == 12) observations.removeFirst()
        observations += value
    }

    @Throws(
        LearningFormat::class,
        LearningRateLimit::class,
        LearningVerification::class,
        IOException::class,
        InterruptedException::class,
        URISyntaxException::class
    )
    /**
     * Returns the final URL after redirects, paired with the body text of the 200 reply.
     */
    fun request(address: String, form: Map<String, String>? = null, workDetail: Boolean = false): Pair<String, String> {
        val initializedBrowser = checkNotNull(browser) { "学习通官方网页会话尚未初始化" }
        var current = LearningApi.safeUrl(address)
        var body = form?.let(Http::form)
        // Each pass is one hop; a redirect uses return@repeat to go to the next pass, and the
        // eighth redirect falls through to the throw at the end.
        repeat(8) {
            ensureActive()
            val currentUri = URI(current)
            // Checked before connecting, so a redirect to the anti-spider page raises an
            // interactive verification and is never fetched.
            if (currentUri.path.equals("/antispiderShowVerify.ac", ignoreCase = true)) {
                throw LearningVerification(current, interactive = true, reason = "access")
            }
            // In work-detail mode a hop may only go to the passport host or one of the listed work
            // paths; anything else stops the read.
            if (workDetail && currentUri.host != "passport2.chaoxing.com" && currentUri.path !in setOf("/mooc-ans/mooc2/work/task", "/mooc-ans/mooc2/work/view", "/mooc-ans/mooc2/work/dowork", "/mooc2/work/task", "/mooc2/work/view", "/mooc2/work/dowork")) {
                throw LearningFormat("作业时间页面跳转暂不支持，已停止读取")
            }
            // Example: if the last request began 400 ms ago, interval is 600 and the thread sleeps
            // 600 ms; after 1,500 ms it is negative and there is no wait.
            val interval = 1_000L - (SystemClock.elapsedRealtime() - lastRequestAt)
            if (interval > 0) Thread.sleep(interval)
            ensureActive()
            // Stamped after the sleep and the second cancellation check, so the spacing counts
            // from the real start of the request.
            lastRequestAt = SystemClock.elapsedRealtime()
            val httpConnection = URL(current).openConnection() as HttpURLConnection
            connection.set(httpConnection)
            val diagnosticRequest = RequestDiagnostics.request(
                current,
                body,
                emptyMap(),
                if (body == null) "text/html" else "application/x-www-form-urlencoded",
                trace
            )
            try {
                ensureActive()
                httpConnection.connectTimeout = 15_000
                httpConnection.readTimeout = 30_000
                // The loop follows redirects itself so that every hop gets its own cookies, path
                // checks and label.
                httpConnection.instanceFollowRedirects = false
                httpConnection.setRequestProperty("Accept", "text/html,application/json")
                httpConnection.setRequestProperty("User-Agent", userAgent)
                httpConnection.setRequestProperty("Sec-CH-UA-Mobile", "?0")
                httpConnection.setRequestProperty("Sec-CH-UA-Platform", "\"Linux\"")
                // Only the course list endpoint gets these XMLHttpRequest-style headers.
                if (currentUri.path == "/mooc2-ans/visit/courselistdata") {
                    httpConnection.setRequestProperty("X-Requested-With", "XMLHttpRequest")
                    httpConnection.setRequestProperty("Referer", "https://mooc2-ans.chaoxing.com/visit/interaction")
                    httpConnection.setRequestProperty("Origin", "https://mooc2-ans.chaoxing.com")
                }
                val requiredCookies = initializedBrowser.cookieHeader(current)
                if (requiredCookies.isNotBlank()) httpConnection.setRequestProperty("Cookie", requiredCookies)
                // GET is the default method, so only the headers are logged here.
                if (body == null) diagnosticRequest?.let { RequestDiagnostics.outgoingHeaders(it, httpConnection.requestProperties) }
                else {
                    httpConnection.requestMethod = "POST"
                    httpConnection.doOutput = true
                    httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                    diagnosticRequest?.let { RequestDiagnostics.outgoingHeaders(it, httpConnection.requestProperties) }
                    // The form body is encoded with Kotlin's default UTF-8; writing it sends the
                    // request before responseCode is read.
                    httpConnection.outputStream.use { it.write(body!!.toByteArray()) }
                }
                val status = httpConnection.responseCode
                // Branch order matters: the passport host wins over any path, and workDetail is
                // tested before the exam-list path.
                val label = when {
                    currentUri.host == "passport2.chaoxing.com" -> "官方登录页"
                    currentUri.path.endsWith("courselistdata") -> "课程列表"
                    currentUri.path.endsWith("/visit/interaction") -> "课程首页"
                    currentUri.path.contains("/work/list") -> "作业列表"
                    workDetail -> "作业时间详情"
                    currentUri.path.contains("exam-list") -> "考试列表"
                    else -> "课程入口或跳转"
                }
                observe("${if (body == null) "GET" else "POST"} $label：HTTP $status")
                diagnosticRequest?.status = status
                RequestDiagnostics.responseHeaders(diagnosticRequest, httpConnection.headerFields)
                // Cookies from every reply, redirects included, reach the lease before any status
                // check can throw.
                initializedBrowser.response(current, httpConnection.headerFields)
                diagnosticRequest?.let {
                    // 只统计 Cookie 字段名，不记录值
                    val names = requiredCookies.split(';').filter { item -> '=' in item }.map { item -> item.substringBefore('=').trim() }
                    it.transport = "会话来源: 官方WebView；Cookie字段数: ${names.size}；同名字段数: ${names.groupBy { field -> field }.values.count { fields -> fields.size > 1 }}（不含值）"
                }
                if (status == 202) {
                    throw LearningVerification(current, interactive = true, reason = "access")
                }
                // && binds tighter than ||, so 429 always matches and 503 matches only when it
                // carries Retry-After.
                if (status == 429 || status == 503 && httpConnection.getHeaderField("Retry-After") != null) {
                    val header = httpConnection.getHeaderField("Retry-After").orEmpty()
                    // Reads seconds first, then an RFC 1123 date, then 15 minutes. Example: "30"
                    // is clamped to 60, giving now + 60,000 ms. A past date gives a negative
                    // value, which is also clamped up to 60.
                    val seconds = header.toLongOrNull() ?: runCatching {
                        val retryAt = ZonedDateTime.parse(header, DateTimeFormatter.RFC_1123_DATE_TIME)
                        (retryAt.toInstant().toEpochMilli() - System.currentTimeMillis()) / 1_000
                    }.getOrNull() ?: 15 * 60L
                    throw LearningRateLimit(System.currentTimeMillis() + seconds.coerceIn(60, 604_800) * 1_000)
                }
                if (status in 300..399) {
                    val location = httpConnection.getHeaderField("Location") ?: throw LearningFormat("学习通返回了无法识别的跳转")
                    // Location may be relative, so it is resolved against the current URI and then
                    // passed through safeUrl.
                    current = LearningApi.safeUrl(currentUri.resolve(location).toString())
                    // 307 and 308 keep the form, so the next hop posts it again; any other
                    // redirect continues as a GET.
                    if (status != 307 && status != 308) body = null
                    return@repeat
                }
                if (status == 401) {
                    observe("登录失效判定依据：HTTP 401")
                    throw LearningVerification()
                }
                if (status == 403) throw LearningFormat("学习通暂不允许访问该页面，已有数据已保留")
                if (status != 200) {
                    RequestDiagnostics.errorResponse(diagnosticRequest, httpConnection)
                    throw LearningFormat("学习通暂时无法连接，请稍后重试")
                }
                // Read in chunks with a cancellation check per chunk, so a stop request does not
                // wait for the whole body.
                val bytes = httpConnection.inputStream.use { input ->
                    val output = ByteArrayOutputStream()
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        ensureActive()
                        val read = input.read(buffer)
                        if (read < 0) break
                        // Checked before writing, so the buffer never holds more than 4 MiB.
                        if (output.size() + read > 4 * 1024 * 1024) throw LearningFormat("学习通页面过大，已停止读取")
                        output.write(buffer, 0, read)
                    }
                    output.toByteArray()
                }
                // Kotlin's String(ByteArray) decodes as UTF-8, whatever charset the reply
                // declares.
                return current to String(bytes).also { RequestDiagnostics.response(diagnosticRequest, it) }
            } finally {
                // Clears the slot only if cancel() has not already taken it. This finally block
                // runs on return, on exceptions and on return@repeat.
                connection.compareAndSet(httpConnection, null)
                diagnosticRequest?.let { it.elapsed = SystemClock.elapsedRealtime() - it.started }
                httpConnection.disconnect()
            }
        }
        throw LearningFormat("学习通跳转次数过多，请手动重新登录")
    }

    fun page(url: String, form: Map<String, String>? = null, workDetail: Boolean = false): Document {
        val (loadedUrl, html) = request(url, form, workDetail)
        // loadedUrl is the base URI, so relative links resolve against the page reached after
        // redirects.
        val document = Jsoup.parse(html, loadedUrl)
        val requestedUri = URI(loadedUrl)
        // Landing on the passport host means the session was lost; isForm decides between a login
        // form and an interactive page.
        if (requestedUri.host == "passport2.chaoxing.com") {
            observe("登录失效判定依据：数据请求转到了官方认证站点")
            val authClient = LearningLoginPage.isForm(loadedUrl)
            throw LearningVerification(loadedUrl, interactive = !authClient, reason = if (authClient) "login" else "page")
        }
        val missingAccount = document.select("input#phone, input[name=uname], input[name=username]").isEmpty()
        val missingPassword = document.select("input#pwd[type=password], input#password[type=password], input[name=password][type=password]").isEmpty()
        val missingSubmit = document.select("#loginBtn, [onclick*=loginByPhoneAndPwd], form[action*=fanyalogin]").isEmpty()
        // Throws when all three login-form parts are present, or when the whole page text is
        // exactly one of the two not-logged-in prompts.
        if (!missingAccount && !missingPassword && !missingSubmit || document.text().trim() in setOf("请先登录", "未登录")) {
            observe(
                if (!missingAccount && !missingPassword && !missingSubmit) "登录失效判定依据：完整的官方账号登录表单"
                else "登录失效判定依据：页面仅返回明确的未登录提示"
            )
            throw LearningVerification()
        }
        return document
    }
}
