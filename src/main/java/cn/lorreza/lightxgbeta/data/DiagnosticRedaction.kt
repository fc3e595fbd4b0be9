/*
 * Turns HTTP request and response bodies and headers into redacted diagnostic text. `body` parses
 * form-encoded or JSON input and sends each field through `value`. `value` masks fields whose
 * names hit the sensitive pattern or a fixed content list, keeps only allowlisted codes, small
 * counters and flags, and swaps messages for a length-and-keyword summary from `text`. `key` hides
 * field names that are not plain identifiers or are long hex-and-dash strings. `headers` keeps a
 * value only when it matches a fixed rule for that header name. Sizes are capped at every level.
 */
package cn.lorreza.lightxgbeta.data

import java.net.URLDecoder
import kotlin.text.Regex
import kotlin.text.RegexOption
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

object DiagnosticRedaction {
    private const val MASK = "[已脱敏]"
    /**
     * Matched with `containsMatchIn` on the raw name, so substrings count: "monkey" contains "key"
     * and is masked.
     */
    private val sensitive = Regex(
        "pass|pwd|secret|token|cookie|authorization|credential|session|ticket|signature|nonce|key|userid|username|student|employee|phone|mobile|email|address|latitude|longitude|accuracy|customer|pointid|openid|unionid|identity|身份证|姓名|学号|密码|经纬|宿舍",
        RegexOption.IGNORE_CASE,
    )
    private val safeMessages = setOf(
        "月账单未出，请返回", "请求成功", "查询成功", "操作成功", "暂无当月信息", "暂无当月数据",
        "暂无数据", "暂无信息", "无数据", "当月无数据", "本月暂无数据", "未生成账单", "暂无账单",
        "系统繁忙", "参数错误", "参数不合法", "查询失败", "请求失败", "未登录", "登录失效",
        "无权限", "success", "ok", "error",
    )

    /**
     * Only an exact, trimmed match in `safeMessages` passes through. Anything else becomes its
     * length plus the flag words it contains. For example, "查询失败，请稍后" gives "[文本已脱敏；长度=8；关键词=失败]",
     * and null gives "[文本已脱敏；长度=0]".
     */
    fun text(value: String?): String {
        val raw = value.orEmpty().trim()
        if (raw in safeMessages) return raw
        val flags = listOf(
            "当月", "本月", "暂无", "无数据", "未生成", "结算", "未登录", "失效", "权限", "超时",
            "参数", "错误", "失败", "成功", "余额不足", "success", "error",
        ).filter { raw.contains(it, ignoreCase = true) }
        return buildString {
            append("[文本已脱敏；长度=")
            append(raw.length)
            if (flags.isNotEmpty()) append("；关键词=").append(flags.joinToString("、"))
            append("]")
        }
    }

    /**
     * "deadbeefdeadbeef" passes the identifier pattern but is masked by the second check. A name
     * over 48 characters or starting with a digit is also masked.
     */
    private fun key(name: String): String = if (
        Regex("[A-Za-z_][A-Za-z0-9_.-]{0,47}").matches(name) && !Regex("[a-fA-F0-9-]{16,}").matches(name)
    ) name else "[动态字段名已脱敏]"

    /**
     * The order of checks matters. Because the sensitive-name test comes before recursion, a
     * matching key masks its whole nested object or array. Checks use the original name, not the
     * `key`-rewritten one.
     */
    private fun value(name: String, source: Any?, depth: Int, response: Boolean): Any {
        if (source == null || source == JSONObject.NULL) return JSONObject.NULL
        val lowerName = name.lowercase()
        if (sensitive.containsMatchIn(name)) return MASK
        if (lowerName in setOf("name", "hm", "code", "content", "text", "messages", "prompt", "question", "answer", "choices", "response", "reasoning_content")) {
            // A "code" survives here only as a top-level response Number, and it must still pass
            // the 1 to 9 digit integer test below. So 200.5 is masked.
            val success = response && depth == 0 && lowerName == "code" && source is Number
            if (!success) return MASK
        }
        // Top-level body fields are depth 0, so nesting is cut at the sixth level down.
        if (depth >= 6) return "[深层内容已省略]"
        return when (source) {
            is JSONObject -> JSONObject().apply {
                source.keys().asSequence().take(64).forEach { put(key(it), value(it, source.opt(it), depth + 1, response)) }
                if (source.length() > 64) put("_diagnostic_truncated", true)
            }
            is JSONArray -> JSONObject()
                .put("_arrayLength", source.length())
                .put("_items", JSONArray().apply {
                    for (index in 0 until minOf(source.length(), 5)) put(value("item", source.opt(index), depth + 1, response))
                })
            else -> when {
                response && depth == 0 && lowerName in setOf("code", "errcode", "status", "infocode") && source.toString().matches(Regex("-?[0-9]{1,9}")) -> source
                lowerName in setOf("message", "msg", "errmsg", "error_description", "detail") -> text(source.toString())
                lowerName in setOf("page", "pagesize", "size", "semester", "week", "mode", "type") && source.toString().matches(Regex("[0-9]{1,4}")) -> source
                source is Boolean && lowerName in setOf("result", "success", "hasnext", "checked", "stream") -> source
                else -> MASK
            }
        }
    }

    /**
     * Form parsing applies only to requests; responses always go through `JSONTokener`. A pair
     * without '=' gets an empty value. Bad JSON or bad percent-encoding is caught by `runCatching`
     * and handled by the fallback.
     */
    fun body(raw: String, contentType: String, response: Boolean): String {
        if (raw.isEmpty()) return "[空正文]"
        if (raw.length > 256 * 1024) return "[正文超过256K字符，未收录；长度=${raw.length}]"
        return runCatching {
            val parsed: Any = when {
                contentType.startsWith("application/x-www-form-urlencoded") && !response -> JSONObject().apply {
                    // With limit 65, everything after the 64th '&' stays in one piece that
                    // `take(64)` then drops.
                    raw.split('&', limit = 65).take(64).forEach { pair ->
                        put(URLDecoder.decode(pair.substringBefore('='), "UTF-8"), URLDecoder.decode(pair.substringAfter('=', ""), "UTF-8"))
                    }
                }
                else -> JSONTokener(raw).nextValue()
            }
            when (parsed) {
                is JSONObject -> JSONObject().apply {
                    parsed.keys().asSequence().take(64).forEach { put(key(it), value(it, parsed.opt(it), 0, response)) }
                    if (parsed.length() > 64) put("_diagnostic_truncated", true)
                }.toString(2)
                is JSONArray -> value("items", parsed, 0, response).toString()
                else -> text(raw)
            }
        }.getOrElse { "[非结构化正文已省略；${text(raw)}]" }.let { if (it.length > 16000) it.take(15950) + "\n[正文已截断]" else it }
    }

    /**
     * Null names are dropped and the first 64 entries kept. Multiple values are comma-joined
     * before the check, so "gzip" and "br" become "gzip,br" and are masked. Names are compared
     * case-insensitively.
     */
    fun headers(headers: Map<out String?, List<String>?>): String = JSONObject().apply {
        headers.entries.filter { it.key != null }.take(64).forEach { (headerName, values) ->
            val name = headerName!!
            val jointValue = values.orEmpty().joinToString(",")
            val safe = when (name.lowercase()) {
                "content-type" -> jointValue.matches(Regex("(?:application/(?:json|x-www-form-urlencoded|octet-stream)|text/(?:html|plain|event-stream))(?:;\\s*charset=[A-Za-z0-9-]{1,16})?", RegexOption.IGNORE_CASE))
                "content-length", "retry-after" -> jointValue.matches(Regex("[0-9]{1,10}"))
                "content-encoding", "transfer-encoding" -> jointValue.lowercase() in setOf("gzip", "br", "deflate", "identity", "chunked")
                "timezone" -> jointValue in setOf("Asia/Shanghai", "Asia/Hong_Kong", "UTC")
                "domainname" -> jointValue in setOf("csm", "tqm", "home", "gms", "ems", "sysman")
                "lcap-frontend" -> jointValue in setOf("m", "pc")
                "apiversion" -> jointValue in setOf("v1", "v2")
                else -> false
            }
            put(key(name), if (safe) jointValue else MASK)
        }
    }.toString(2)
}
