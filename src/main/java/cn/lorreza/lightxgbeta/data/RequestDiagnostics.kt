/*
 * Collects redacted summaries of the network requests made during an operation and, if that
 * operation fails, copies a length-bounded text report to the clipboard. capture opens a
 * per-thread Trace, then request, outgoingHeaders, responseHeaders, response and errorResponse
 * fill Request records inside it. report formats the trace and hands the text to the main thread
 * as pending, and flush copies it once a resumed activity has window focus. configure bumps a
 * version on every mode change, and each trace and request carries that version, so records and
 * reports from an older mode are ignored. install must run first to enable screen tracking and
 * clipboard access.
 */
package cn.lorreza.lightxgbeta.data

import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PersistableBundle
import android.os.SystemClock
import android.widget.Toast
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLDecoder
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlin.collections.ArrayDeque
import org.json.JSONArray
import org.json.JSONObject

object RequestDiagnostics {
    /**
     * One recorded HTTP exchange; summary is already redacted, and version and detailed are fixed
     * from the trace and mode at creation time.
     */
    class Request(
        val summary: String,
        val version: Long = 0L,
        val detailed: Boolean = false
    ) {
        /**
         * Monotonic start time, used by report to show time so far when elapsed was never
         * recorded.
         */
        val started = SystemClock.elapsedRealtime()
        /**
         * The nullable fields stay null until set, and report prints a placeholder or skips the
         * line for each one still missing.
         */
        var status: Int? = null
        var elapsed: Long? = null
        var responseBytes: Int? = null
        var businessCode: String? = null
        var responseHeaders: String? = null
        var responseDetails: String? = null
        var requestDetails: String? = null
        var transport: String? = null
    }

    class Trace(val operation: String) {
        /**
         * Snapshot of the configuration version; once configure changes the mode, request,
         * response and report ignore this trace.
         */
        val version = configurationVersion
        /**
         * Screen at start, so report can show when the failure surfaced on a different screen.
         */
        val startedScreen = screenLocation()
        val requests = ArrayDeque<Request>()

        // Keeps only the most recent requests, dropping the oldest once the limit is reached.
        fun add(request: Request) {
            // The cap is read from the current object-wide mode at each add, not from the request:
            // 16 in detailed mode, otherwise 8.
            if (requests.size == if (detailed) 16 else 8) {
                requests.removeFirst()
            }
            requests.addLast(request)
        }
    }

    /**
     * Per-thread active trace, so requests are attributed only to the capture running on the same
     * thread.
     */
    private val current = ThreadLocal<Trace>()
    private val main by lazy { Handler(Looper.getMainLooper()) }
    private var application: Application? = null
    /**
     * Version and report text waiting to be copied; only touched inside main-thread posts and from
     * flush, which runs from a view post on resume.
     */
    private var pending: Pair<Long, String>? = null

    @Volatile
    private var enabled = false

    @Volatile
    private var detailed = false

    @Volatile
    private var configurationVersion = 0L

    @Volatile
    private var foreground: Activity? = null

    @Volatile
    private var mainScreen = "LightXG-启动加载"

    fun setMainScreen(
        loaded: Boolean,
        onboarding: Boolean,
        route: String,
        tab: Int,
        courseDetails: Boolean = false
    ) {
        mainScreen = diagnosticScreenPath(loaded, onboarding, route, tab, courseDetails)
    }

    /**
     * Maps the foreground activity's class name to a screen label; MainActivity uses the label
     * last stored by setMainScreen, and null means no resumed activity.
     */
    fun screenLocation(): String = when (foreground?.javaClass?.simpleName) {
        "MainActivity" -> mainScreen
        "QuickEntryActivity" -> "LightXG-快捷入口"
        "LearningVerificationActivity" -> "LightXG-学习通官方网页登录验证"
        null -> "LightXG-后台任务（无前台界面）"
        else -> "LightXG-其他应用内界面"
    }

    fun install(app: Application) {
        application = app
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                foreground = activity
                // The 200 ms delay gives the resumed window a chance to gain focus, which flush
                // requires before copying a pending report.
                activity.window.decorView.postDelayed({ flush() }, 200)
            }

            override fun onActivityPaused(activity: Activity) {
                // The identity check keeps a late pause of an older activity from clearing a newer
                // foreground one.
                if (foreground === activity) foreground = null
            }

            override fun onActivityDestroyed(activity: Activity) {
                if (foreground === activity) foreground = null
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivityStarted(activity: Activity) = Unit
            override fun onActivityStopped(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
        })
    }

    fun configure(allow: Boolean, includeDetails: Boolean = false) {
        // Details can only be on while diagnostics are allowed; configure(false, true) leaves both
        // off.
        val details = allow && includeDetails
        // Any change of mode invalidates every existing trace, request and pending report through
        // the version.
        if (enabled != allow || detailed != details) configurationVersion++
        enabled = allow
        detailed = details
        // Runs on the main thread, like all other access to pending, and drops a report built
        // under an older version.
        main.post { if (pending?.first != configurationVersion) pending = null }
    }

    fun <T> capture(operation: String, block: () -> T): T {
        // When disabled, or when a capture is already active on this thread, the block runs
        // untraced so the outermost trace collects every request.
        if (!enabled || current.get() != null) return block()
        val trace = Trace(operation)
        current.set(trace)
        return try {
            block()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            report(trace, error)
            throw error
        } finally {
            // Always clears the thread's slot, even on failure, so a later capture on a pooled
            // thread starts fresh.
            current.remove()
        }
    }

    /**
     * Gives a trace that is not bound to any thread, for passing explicitly to request and report.
     */
    fun standalone(operation: String): Trace? = if (enabled) Trace(operation) else null

    fun request(
        url: String,
        body: String?,
        headers: Map<String, String>,
        contentType: String,
        trace: Trace? = current.get()
    ): Request? {
        // Returns null unless diagnostics are on and the trace belongs to the current version, and
        // every later hook accepts that null as a no-op.
        if (!enabled || trace == null || trace.version != configurationVersion) return null
        val builder = buildString {
            append(if (body == null) "GET " else "POST ")
            append(endpoint(url))
            append("\nContent-Type: ")
            append(contentType.take(100))
            append("\n请求头: ")
            val headerSummary = JSONObject()
            // Only the first 24 headers are listed, and only the six named headers keep a value,
            // cut to 100 characters; for example an Authorization value becomes the mask text.
            headers.entries.take(24).forEach { (name, value) ->
                headerSummary.put(
                    safeName(name),
                    if (name.lowercase() in setOf("domainname", "lcap-frontend", "apiversion", "timezone", "accept", "content-type")) {
                        value.take(100)
                    } else "[已脱敏]"
                )
            }
            append(headerSummary)
            append('\n')
            if (body != null) {
                append("请求参数: ").append(parameters(body, contentType))
            }
        }
        return Request(builder, trace.version, detailed).also {
            // Detailed mode also stores the full header and body text passed through
            // DiagnosticRedaction.
            if (it.detailed) {
                val rawHeaders = headers.mapValues { (_, value) -> listOf(value) }
                val safeHeaders = DiagnosticRedaction.headers(rawHeaders)
                val safeBody = body?.let { value ->
                    DiagnosticRedaction.body(value, contentType, false)
                } ?: "[无请求正文]"
                it.requestDetails =
                    "请求头（脱敏）:\n${safeHeaders}\n请求正文（脱敏）:\n$safeBody"
            }
            trace.add(it)
        }
    }

    fun response(request: Request?, source: String) {
        if (request == null || !enabled || request.version != configurationVersion) return
        // Size is counted in encoded bytes, not characters, and is recorded before the 64 KiB
        // parse limit below.
        request.responseBytes = source.toByteArray().size
        if (request.detailed) {
            request.responseDetails = DiagnosticRedaction.body(
                source,
                "application/json",
                true
            )
        }
        if (source.length > 65_536) return
        // Only short numeric status fields are kept as the business status.
        runCatching { JSONObject(source) }.onSuccess { root ->
            val stableCodes = listOf("Code", "errcode", "infocode", "status").mapNotNull { key ->
                root.opt(key)?.toString()
                    ?.takeIf { value -> Regex("-?[0-9]{1,9}").matches(value) }
                    ?.let { value -> "$key=$value" }
            }
            // For example {"Code":0,"status":"ok"} gives "Code=0", because "ok" fails the digit
            // pattern; if no key matches, the field stays null.
            request.businessCode = stableCodes.joinToString(" ").ifBlank { null }
        }
    }

    fun responseHeaders(request: Request?, headers: Map<String, List<String>>) {
        if (request != null && request.detailed && enabled && request.version == configurationVersion) {
            request.responseHeaders = DiagnosticRedaction.headers(headers)
        }
    }

    fun outgoingHeaders(request: Request?, headers: Map<String, List<String>>) {
        if (request != null && request.detailed && enabled && request.version == configurationVersion) {
            val safeHeaders = DiagnosticRedaction.headers(headers)
            // Rebuilds requestDetails with the headers actually sent, keeping the body part after
            // the marker; when no marker exists, the no-body fallback text is used.
            val existing = request.requestDetails.orEmpty()
            request.requestDetails = buildString {
                append("实际设置的请求头（脱敏）:\n")
                append(safeHeaders)
                append("\n")
                append("请求正文（脱敏）:")
                append(existing.substringAfter("请求正文（脱敏）:", "[无正文]"))
            }
        }
    }

    fun errorResponse(request: Request?, connection: HttpURLConnection) {
        if (request == null || !request.detailed || !enabled || request.version != configurationVersion) return
        // Errors while reading the error stream are swallowed, so diagnostics never replace the
        // caller's own failure.
        runCatching {
            connection.errorStream?.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(4096)
                // Reads one byte past the limit so oversized bodies can be detected.
                while (output.size() < 65_537) {
                    val read = input.read(buffer, 0, minOf(buffer.size, 65_537 - output.size()))
                    if (read < 0) break
                    output.write(buffer, 0, read)
                }
                val bytes = output.toByteArray()
                if (bytes.size > 65_536) {
                    request.responseDetails = "[错误响应超过64KiB，未收录]"
                } else {
                    // Bodies within the limit go through response, which sets size, redacted
                    // details and business code.
                    response(request, bytes.toString(Charsets.UTF_8))
                }
            }
        }
    }

    fun report(trace: Trace?, error: Exception) {
        if (!enabled || trace == null || trace.version != configurationVersion || error is CancellationException) return
        val message = buildString {
            appendLine("LightXG 请求诊断 · V0.4.0-OpenBeta")
            appendLine("时间: ${Instant.now()}")
            appendLine("操作: ${trace.operation}")
            val screen = screenLocation()
            appendLine("当前界面: $screen")
            if (trace.startedScreen != screen) appendLine("请求开始界面: ${trace.startedScreen}")
            appendLine("错误类型: ${error.javaClass.simpleName}")
            error.cause?.let { cause -> appendLine("底层类型: ${cause.javaClass.simpleName}") }
            appendLine("诊断模式: ${if (detailed) "详细（脱敏）" else "摘要"}")
            if (detailed) appendLine("错误消息: ${DiagnosticRedaction.text(error.message)}")
            if (error is CampusApiException) {
                appendLine(
                    "身份失效: ${error.authenticationFailed}；需要手动登录: " +
                        "${error.requiresUserLogin}；身份接口空响应: ${error.emptyIdentity}"
                )
            }
            appendLine("代码位置:")
            // Keeps only frames from the app's own package, up to 24 in detailed mode or 8
            // otherwise.
            error.stackTrace.filter { frame -> frame.className.startsWith("cn.lorreza.lightxgbeta.") }
                .take(if (detailed) 24 else 8).forEach { frame ->
                    appendLine("  ${frame.className}.${frame.methodName}(${frame.fileName}:${frame.lineNumber})")
                }
            if (trace.requests.isEmpty()) appendLine("尚未发出网络请求")
            trace.requests.forEachIndexed { index, request ->
                appendLine()
                appendLine("请求 ${index + 1}:")
                appendLine(request.summary)
                request.transport?.let(::appendLine)
                // Shows the recorded duration if there is one, otherwise the time since the
                // request started.
                appendLine("HTTP: ${request.status ?: "未收到状态码"}；耗时: ${request.elapsed ?: SystemClock.elapsedRealtime() - request.started}ms")
                request.responseBytes?.let { size -> appendLine("响应大小: $size bytes") }
                request.businessCode?.let { code -> appendLine("业务状态: $code") }
                if (request.detailed) {
                    append(request.requestDetails.orEmpty()).appendLine()
                    appendLine("响应头（脱敏）:")
                    appendLine(request.responseHeaders ?: "[未取得响应头]")
                    appendLine("响应正文（脱敏）:")
                    appendLine(
                        request.responseDetails
                            ?: "[未取得可复制响应正文；流式正文不收录]"
                    )
                }
            }
            appendLine()
            append(
                if (detailed) {
                    "敏感值已脱敏，未知文本保守省略；最多16个请求、嵌套6层、数组前5项，每段正文最多16K字符，总报告最多64K字符。原始正文不另存日志。"
                } else {
                    "密码、Cookie、令牌、API Key、个人信息、对话与响应正文已省略。"
                }
            )
        }
        // A 70,000-character detailed report is cut to 63,950 characters plus a truncation notice,
        // which stays under the 64,000 limit.
        val bounded = if (message.length > if (detailed) 64_000 else 24_000) {
            message.take(if (detailed) 63_950 else 23_950) + "\n[报告达到长度上限，后续内容已截断]"
        } else message
        main.post {
            // Rechecked on the main thread because configure may have run after the report was
            // built.
            if (!enabled || trace.version != configurationVersion) return@post
            pending = trace.version to bounded
            flush()
        }
    }

    fun flush() {
        if (!enabled) return
        // Copying waits until a resumed activity has window focus; otherwise the report stays
        // pending for the next resume.
        val focusedApp = foreground ?: return
        if (!focusedApp.hasWindowFocus()) return
        val (configVersion, report) = pending ?: return
        // A report from an older configuration is discarded rather than copied.
        if (configVersion != configurationVersion) {
            pending = null
            return
        }
        val app = application ?: return
        runCatching {
            val clip = ClipData.newPlainText("LightXG 错误诊断", report)
            if (Build.VERSION.SDK_INT >= 33) {
                // On API 33 and later the clip is marked sensitive through the platform's
                // IS_SENSITIVE extra.
                clip.description.extras = PersistableBundle().apply {
                    putBoolean("android.content.extra.IS_SENSITIVE", true)
                }
            }
            app.getSystemService(ClipboardManager::class.java).setPrimaryClip(clip)
            // pending is cleared only after the clip is set, so a failed copy inside runCatching
            // can be retried on the next resume.
            pending = null
            Toast.makeText(app, "已复制脱敏错误信息", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Truncates to 64 characters and turns any other character into an underscore; for example
     * "user name" becomes "user_name".
     */
    private fun safeName(name: String): String =
        name.take(64).replace(Regex("[^A-Za-z0-9_.$-]"), "_")

    // Passes through only a few known harmless values; everything else is masked.
    private fun safeValue(name: String, value: Any?): Any = when {
        value == null || value == JSONObject.NULL -> JSONObject.NULL
        // The year, page and similar names match case-insensitively, the later names only exactly;
        // for example page "12" passes but page "12345" is masked.
        name.lowercase() in setOf("year", "schoolyear", "academicyear") &&
            value.toString().matches(Regex("[0-9]{4}-[0-9]{4}")) -> value.toString()
        name.lowercase() in setOf("page", "pagesize", "size", "semester", "week", "mode") &&
            value.toString().matches(Regex("[0-9]{1,4}")) -> value.toString()
        name == "city" && value.toString().matches(Regex("[0-9]{6}")) -> value.toString()
        name == "extensions" && value in setOf("base", "all") -> value.toString()
        name == "output" && value == "JSON" -> "JSON"
        name == "group" && value == "custom" -> "custom"
        value is JSONObject -> "[对象已脱敏]"
        value is JSONArray -> "[数组 ${value.length()} 项，内容已省略]"
        else -> "[已脱敏]"
    }

    /**
     * Keeps the first 32 keys; a "filter" object is expanded at depths 0 and 1, so a filter nested
     * deeper is masked like any other object.
     */
    private fun project(root: JSONObject, depth: Int = 0): JSONObject = JSONObject().apply {
        root.keys().asSequence().take(32).forEach { key ->
            val child = root.opt(key)
            put(
                safeName(key),
                if (key == "filter" && child is JSONObject && depth < 2) project(child, depth + 1)
                else safeValue(key, child)
            )
        }
    }

    /**
     * JSON and form bodies are projected through safeValue, other types are omitted, parse
     * failures give a placeholder, and the result is capped at 4,000 characters.
     */
    private fun parameters(body: String, contentType: String): String = runCatching {
        when {
            contentType.startsWith("application/json") -> project(JSONObject(body)).toString()
            contentType.startsWith("application/x-www-form-urlencoded") -> formParameters(body).toString()
            else -> "[正文已省略]"
        }
    }.getOrDefault("[参数无法解析，正文已省略]").take(4_000)

    private fun formParameters(body: String): JSONObject {
        val result = JSONObject()
        // The limit of 33 leaves the unsplit remainder in the last element, which take(32) drops;
        // an item without '=' gets an empty value.
        body.split('&', limit = 33).take(32).forEach { item ->
            val key = URLDecoder.decode(item.substringBefore('='), Charsets.UTF_8.name())
            val value = URLDecoder.decode(item.substringAfter('=', ""), Charsets.UTF_8.name())
            result.put(safeName(key), safeValue(key, value))
        }
        return result
    }

    // Masks long numeric or hex-like path segments, which are usually identifiers.
    private fun endpoint(url: String): String = runCatching {
        val uri = URI(url)
        // For example /api/user/1234567/info becomes /api/user/[masked]/info, while a five-digit
        // segment is kept.
        val path = uri.path.replace(
            Regex("/[0-9]{6,}(?=/|$)|/[A-Fa-f0-9-]{24,}(?=/|$)"),
            "/[已脱敏]"
        )
        "${uri.scheme}://${uri.host}" + (if (uri.port >= 0) ":${uri.port}" else "") + path +
            (uri.rawQuery?.let { "?参数=${formParameters(it)}" } ?: "")
    }.getOrDefault("[地址已省略]")
}
