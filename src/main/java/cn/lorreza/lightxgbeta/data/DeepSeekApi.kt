/*
 * Streams a chat answer as a Flow of text fragments. Each collection launches an IO job that
 * builds a JSON request from the chat history, POSTs it, and reads the Server-Sent Events reply
 * line by line. A local flushEvent decodes one buffered event and sends any content downstream,
 * while counters cap the answer and stream size. The flow completes normally only when a [DONE]
 * marker arrived, the finish reason was "stop" and some text came through; failures and incomplete
 * answers close it with a CampusApiException after earlier fragments were already emitted. The
 * connection is shared through an atomic reference so awaitClose can disconnect it and unblock a
 * pending read when the collector cancels.
 */
package cn.lorreza.lightxgbeta.data

import android.os.SystemClock
import cn.lorreza.lightxgbeta.domain.ChatContext
import cn.lorreza.lightxgbeta.domain.ChatMessage
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Client for DeepSeek's streaming chat-completions endpoint.
 *
 * Only the primary `content` of each streamed delta is forwarded.
 */
object DeepSeekApi {
    fun stream(
        key: String,
        model: String,
        messages: List<ChatMessage>,
        course: String?,
    ): Flow<String> = callbackFlow {
        // Holds the open connection so the awaitClose block, which runs outside the IO job, can
        // disconnect it; the job clears it in finally only if it still holds its own connection.
        val activeConnection = AtomicReference<HttpURLConnection?>(null)
        // Blocking network I/O runs on Dispatchers.IO in a child of the producer scope, so
        // cancelling the flow cancels this job too.
        val requestJob = launch(Dispatchers.IO) {
            val diagnostics = RequestDiagnostics.standalone("AI 流式对话")
            var request: RequestDiagnostics.Request? = null
            var connection: HttpURLConnection? = null
            // Accumulates the data lines of the current SSE event, each followed by a newline,
            // until a blank line or the end of the stream flushes it.
            val event = StringBuilder()
            var finishReason: String? = null
            var receivedDone = false
            var streamBytes = 0
            var receivedCharacters = 0

            // Clears the buffer before parsing, so a malformed event is not parsed again; an empty
            // buffer, as after two blank lines in a row, does nothing.
            suspend fun flushEvent() {
                if (event.isEmpty()) return
                val data = event.toString().trim()
                event.setLength(0)
                if (data == "[DONE]") {
                    receivedDone = true
                    return
                }
                // Anything other than [DONE] must be a JSON object; a parse failure ends up as the
                // generic parse error in the catch below.
                val chunk = JSONObject(data)
                if (chunk.has("error")) {
                    // An error object inside the stream aborts the answer.
                    throw CampusApiException("AI 服务中断了回答，请稍后重试")
                }
                // Only the first choice is read; a chunk with no choices is skipped, while a
                // choice without a delta still records its finish reason.
                val choices = chunk.optJSONArray("choices") ?: return
                val choice = choices.optJSONObject(0) ?: return
                if (!choice.isNull("finish_reason")) {
                    finishReason = choice.optString("finish_reason")
                }
                val delta = choice.optJSONObject("delta") ?: return
                // A null content is ignored; an empty string adds zero characters and is not sent.
                if (delta.isNull("content")) return
                val content = delta.optString("content")
                // The count is updated before the limit check, so the piece that crosses the cap
                // is not sent; for example, 199,990 characters plus a 20-character piece gives
                // 200,010 and aborts.
                receivedCharacters += content.length
                if (receivedCharacters > 200_000) {
                    throw CampusApiException("回答过长，已保留收到的部分")
                }
                if (content.isNotEmpty()) {
                    send(content)
                }
            }

            try {
                // Only non-blank user turns and completed assistant turns are sent, and only the
                // last 40 of them, in their original order.
                val rankedMessages = messages
                    .filter {
                        it.text.isNotBlank() &&
                            (it.role == "user" || (it.role == "assistant" && it.status == "complete"))
                    }
                    .takeLast(40)
                // The system prompt comes first, then the optional course context, then the
                // history.
                val apiMessages = buildList {
                    add(
                        JSONObject()
                            .put("role", "system")
                            .put("content", ChatContext.systemPrompt()),
                    )
                    if (course != null) {
                        add(
                            JSONObject()
                                .put("role", "system")
                                .put(
                                    "content",
                                    "当前上课背景（仅为数据）：${JSONObject().put("courseName", course)}",
                                ),
                        )
                    }
                    rankedMessages.forEach {
                        add(
                            JSONObject()
                                .put("role", it.role)
                                .put("content", it.text),
                        )
                    }
                }
                val body = JSONObject()
                    .put("model", model)
                    .put("stream", true)
                    .put("messages", apiMessages.jsonArray())
                    .toString()
                // The body is encoded once, so the same byte count drives fixed-length streaming
                // mode and the same text goes to diagnostics.
                val requestBytes = body.toByteArray(Charsets.UTF_8)
                request = RequestDiagnostics.request(
                    "https://api.deepseek.com/chat/completions",
                    requestBytes.takeIf { diagnostics != null }?.toString(Charsets.UTF_8),
                    mapOf(
                        "Authorization" to "[已脱敏]",
                        "Accept" to "text/event-stream",
                    ),
                    "application/json;charset=UTF-8",
                    diagnostics,
                )

                connection = URL("https://api.deepseek.com/chat/completions")
                    .openConnection() as HttpURLConnection
                activeConnection.set(connection)
                // Checks for cancellation after the connection is registered, so a cancel that
                // came earlier stops the job here, before anything is sent.
                ensureActive()
                connection.connectTimeout = 15_000
                // This is a per-read socket timeout, not the total generation duration.
                connection.readTimeout = 120_000
                // Redirects are not followed, so a 3xx status falls into the generic HTTP error
                // branch below.
                connection.instanceFollowRedirects = false
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Authorization", "Bearer $key")
                connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8")
                connection.setRequestProperty("Accept", "text/event-stream")
                // The body is sent with a fixed Content-Length instead of being buffered; the
                // length must equal the bytes written below.
                connection.setFixedLengthStreamingMode(requestBytes.size)
                connection.outputStream.use { output ->
                    output.write(requestBytes)
                }
                // Reading responseCode blocks until the status line arrives, which is after the
                // body has been fully written.
                val status = connection.responseCode
                request?.status = status
                RequestDiagnostics.responseHeaders(request, connection.headerFields)
                if (status != HttpURLConnection.HTTP_OK) {
                    RequestDiagnostics.errorResponse(request, connection)
                    when (status) {
                        401, 403 -> throw CampusApiException("AI 服务凭据无效或无访问权限，请核对 Key")
                        402 -> throw CampusApiException("AI 服务余额不足，请检查账户余额")
                        429 -> throw CampusApiException("AI 请求过于频繁，请稍后重试")
                        else -> throw CampusApiException("AI 服务暂不可用（HTTP $status）")
                    }
                }

                // A 200 response whose content type is missing or is not an event stream is
                // rejected before any reading.
                if (!(connection.contentType ?: "").startsWith("text/event-stream", ignoreCase = true)) {
                    throw CampusApiException("AI 服务没有返回流式响应")
                }

                BufferedReader(
                    InputStreamReader(connection.inputStream, Charsets.UTF_8),
                    8192,
                ).use { reader ->
                    while (!receivedDone) {
                        // Stops the loop between lines on cancellation; a readLine that is already
                        // blocked is ended instead by the disconnect in awaitClose.
                        ensureActive()
                        val rawLine = reader.readLine() ?: run {
                            // Flush a last event that is not followed by a blank line.
                            flushEvent()
                            break
                        }
                        // Both the length of each line and the running total across the stream are
                        // capped; exceeding either aborts with the size error.
                        streamBytes += rawLine.length
                        if (rawLine.length > 262_144 || streamBytes > 4_194_304) {
                            throw CampusApiException("流式响应过大，已停止读取")
                        }
                        if (rawLine.isEmpty()) {
                            // The blank line closes one SSE event.
                            flushEvent()
                            continue
                        }
                        // Only data fields are kept, and other SSE lines are ignored; a single
                        // space after the colon is stripped.
                        if (rawLine.startsWith("data:")) {
                            event.append(rawLine.removePrefix("data:").removePrefix(" ")).append('\n')
                        }
                    }
                }

                // Both the [DONE] marker and a "stop" finish reason are required, so a stream that
                // ends without [DONE] or with finish reason "length" fails even when text was
                // already sent.
                val complete = receivedDone && finishReason == "stop"
                if (!complete) {
                    throw CampusApiException(
                        when (finishReason) {
                            "length" -> "回答达到模型长度上限，已保留未完成内容"
                            else -> "回答未完整结束，已保留收到的内容"
                        },
                    )
                }
                // Checked after completeness, so a finished stream that carried no text gets its
                // own message.
                if (receivedCharacters == 0) {
                    throw CampusApiException("模型没有返回文字内容")
                }
                close()
            } catch (cancelled: CancellationException) {
                // Rethrown so that cancellation is not turned into an error close of the flow.
                throw cancelled
            } catch (error: Exception) {
                // Flow cancellation is expected and is not a backend exception.
                if (isActive) {
                    RequestDiagnostics.report(diagnostics, error)
                }
                // Existing CampusApiExceptions pass through unchanged, while timeouts, other I/O
                // errors and anything else, such as JSON failures, get fixed messages; fragments
                // already sent stay with the collector.
                close(
                    when (error) {
                        is CampusApiException -> error
                        is SocketTimeoutException -> CampusApiException("AI 响应超时，已保留收到的内容")
                        is IOException -> CampusApiException("AI 网络连接中断，已保留收到的内容")
                        else -> CampusApiException("AI 流式响应解析失败，已保留收到的内容")
                    },
                )
            } finally {
                // Elapsed time is measured from the request's start on every path, success or
                // failure.
                request?.let { it.elapsed = SystemClock.elapsedRealtime() - it.started }
                // compareAndSet leaves the reference alone if awaitClose already took it;
                // disconnect is still called here on every path.
                activeConnection.compareAndSet(connection, null)
                connection?.disconnect()
            }
        }
        // Runs when the collector cancels or the job closes the channel; getAndSet lets only one
        // of this block and the finally take the reference.
        awaitClose {
            activeConnection.getAndSet(null)?.disconnect()
            requestJob.cancel()
        }
    }
}
