// Stand-in for DeepSeek's chat API, POST https://api.deepseek.com/chat/completions (a model that can't be had here):
// checks the bearer key against data.json's "deepseek.keys" (401 unknown, 402 when the key's balance is used up, 429
// past its per-minute limit), checks the model and messages (400), and streams a text/event-stream reply computed
// from the request's messages (the last question, the turn count, the current-course background, simple arithmetic),
// ending with finish_reason "stop" and [DONE]. Each answer is charged to the key's in-memory balance.
package stubs

import java.time.LocalTime
import java.time.ZoneId
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class ChatStub(private val data: StubData) {
    private val balances = ConcurrentHashMap<String, Double>()
    private val calls = ConcurrentHashMap<String, MutableList<Long>>()

    fun answer(request: StubRequest): StubResponse {
        if (request.path != "/chat/completions" || request.method != "POST") return StubResponse.notFound(request)
        val config = data.deepseek
        val key = request.header("authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()
        val account = config.getJSONArray("keys").objectList().firstOrNull { it.getString("key") == key }
            ?: return error(401, "Authentication Fails, Your api key is invalid", "authentication_error")
        val balance = balances.computeIfAbsent(key!!) { account.getDouble("balance") }
        if (balance <= 0.0) return error(402, "Insufficient Balance", "unknown_error")
        val perMinute = account.optInt("perMinute", 0)
        if (perMinute > 0) {
            val now = System.currentTimeMillis()
            val recent = calls.computeIfAbsent(key) { mutableListOf() }
            synchronized(recent) {
                recent.removeAll { now - it > 60_000 }
                if (recent.size >= perMinute) return error(429, "Rate Limit Reached", "rate_limit_error")
                recent += now
            }
        }
        val body = runCatching { request.json() }.getOrNull() ?: return error(400, "Invalid JSON body", "invalid_request_error")
        val model = body.optString("model")
        if (model !in config.getJSONArray("models").stringList()) return error(400, "Model Not Exist", "invalid_request_error")
        val messages = body.optJSONArray("messages")?.objectList().orEmpty()
        if (messages.none { it.optString("role") == "user" } || messages.last().optString("role") != "user")
            return error(400, "The last message must come from the user", "invalid_request_error")
        val reply = reply(messages)
        val promptChars = messages.sumOf { it.optString("content").length }
        // Charging and the usage figures sent at the end of the stream count characters, one per
        // token. The real API bills and reports tokens as its tokenizer counts them, so these
        // numbers will not match what it would give.
        balances.compute(key) { _, old -> (old ?: 0.0) - (promptChars + reply.length) * config.getDouble("pricePerChar") }
        // The id is taken from a hash of the request body, so sending the same body twice gives
        // the same id. The real API gives each completion its own id.
        val id = "chatcmpl-stub-" + sha256Hex(request.body).take(12)
        val created = System.currentTimeMillis() / 1000
        fun chunk(delta: JSONObject, finish: String?) = JSONObject().put("id", id).put("object", "chat.completion.chunk")
            .put("created", created).put("model", model)
            .put("choices", JSONArray().put(JSONObject().put("index", 0).put("delta", delta).put("finish_reason", finish ?: JSONObject.NULL)))
        // A non-streamed answer here has no usage object, and for deepseek-reasoner it has no
        // reasoning_content either. The real API returns both in the non-streamed response.
        if (!body.optBoolean("stream")) {
            val message = JSONObject().put("role", "assistant").put("content", reply)
            return StubResponse.json(JSONObject().put("id", id).put("object", "chat.completion").put("created", created).put("model", model)
                .put("choices", JSONArray().put(JSONObject().put("index", 0).put("message", message).put("finish_reason", "stop"))))
        }
        return StubResponse(200, "text/event-stream; charset=utf-8", headers = listOf("Cache-Control" to "no-cache")) { out ->
            out.send("data: ${chunk(JSONObject().put("role", "assistant").put("content", ""), null)}\n\n")
            if (model == "deepseek-reasoner") {
                "先读题，再按数据作答。".chunked(4).forEach {
                    out.send("data: ${chunk(JSONObject().put("reasoning_content", it).put("content", JSONObject.NULL), null)}\n\n")
                }
            }
            reply.chunked(6).forEach { out.send("data: ${chunk(JSONObject().put("content", it), null)}\n\n") }
            // A key's optional "stream" fault: "cut" ends the stream before the finish chunk and [DONE], "error" sends an
            // error object in the stream instead of finishing.
            when (account.optString("stream")) {
                "cut" -> return@StubResponse
                "error" -> {
                    out.send("data: ${JSONObject().put("error", JSONObject().put("message", "Service overloaded").put("type", "server_error"))}\n\n")
                    return@StubResponse
                }
            }
            out.send("data: ${chunk(JSONObject().put("content", ""), "stop").put("usage", JSONObject()
                .put("prompt_tokens", promptChars).put("completion_tokens", reply.length).put("total_tokens", promptChars + reply.length))}\n\n")
            out.send("data: [DONE]\n\n")
        }
    }

    /** The answer to the last user message, worked out from the conversation itself. */
    private fun reply(messages: List<JSONObject>): String {
        val question = messages.last().getString("content").trim()
        val turns = messages.count { it.optString("role") == "user" }
        val course = messages.filter { it.optString("role") == "system" }.map { it.optString("content") }
            .firstOrNull { it.startsWith("当前上课背景") }
            ?.let { runCatching { JSONObject(it.substringAfter('：')).optString("courseName") }.getOrNull() }
            ?.takeIf { it.isNotBlank() }
        val excerpt = if (question.length > 40) question.take(40) + "…" else question
        return buildString {
            append("这是本次对话的第 ").append(turns).append(" 个问题：「").append(excerpt).append("」。\n\n")
            arithmetic(question)?.let { append("- 计算结果：**").append(it).append("**\n") }
            if (Regex("几点|时间|现在").containsMatchIn(question)) {
                append("- 现在是北京时间 ").append(LocalTime.now(ZoneId.of("Asia/Shanghai")).withNano(0).withSecond(0)).append("\n")
            }
            append("- 你的问题共 ").append(question.length).append(" 个字")
            val previous = messages.dropLast(1).lastOrNull { it.optString("role") == "user" }?.optString("content")
            if (previous != null) append("，上一个问题是「").append(previous.take(20)).append("」")
            append("。\n")
            if (course != null) append("- 你当前正在上的课是《").append(course).append("》。\n")
        }
    }

    private fun arithmetic(text: String): String? {
        val match = Regex("(-?\\d+(?:\\.\\d+)?)\\s*([+\\-*/×÷])\\s*(-?\\d+(?:\\.\\d+)?)").find(text) ?: return null
        val (a, op, b) = match.destructured
        val x = a.toDouble(); val y = b.toDouble()
        val value = when (op) { "+" -> x + y; "-" -> x - y; "*", "×" -> x * y; else -> if (y == 0.0) return "除数不能为 0" else x / y }
        val shown = if (value == Math.rint(value) && kotlin.math.abs(value) < 1e15) value.toLong().toString() else "%.4f".format(value).trimEnd('0')
        return "$a $op $b = $shown"
    }

    private fun error(status: Int, message: String, type: String) = StubResponse.json(
        JSONObject().put("error", JSONObject().put("message", message).put("type", type).put("param", JSONObject.NULL).put("code", JSONObject.NULL)), status)
}
