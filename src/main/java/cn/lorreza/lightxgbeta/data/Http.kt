/*
 * Performs HTTP calls to a fixed set of hosts, sending a POST when a body is given and a GET
 * otherwise, and caps the response size. Transport and status failures become CampusApiException.
 * request runs execute inside RequestDiagnostics.capture, and execute records request details,
 * headers, error bodies and elapsed time on the diagnostic returned by RequestDiagnostics.request.
 * A caller-supplied CookieManager can be shared across calls: its stored headers are attached
 * before sending, and response headers are stored back and passed to SchoolCookies.remember.
 */
package cn.lorreza.lightxgbeta.data

import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.CookieManager
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URL
import java.net.URLEncoder

object Http {
    // Only these hosts may be contacted.
    private val ALLOWED_HOSTS = setOf(
        "hangdian.energyman.cn",
        "restapi.amap.com",
        "api.deepseek.com",
        "203.0.113.10"
    )

    fun encode(s: String): String = URLEncoder.encode(s, "UTF-8")

    /**
     * Keys and values are each URL-encoded, so {"a b": "c&d"} becomes "a+b=c%26d", and an empty
     * map gives an empty string.
     */
    fun form(values: Map<String, String>): String = values.entries
        .joinToString("&") { "${encode(it.key)}=${encode(it.value)}" }

    fun request(
        url: String,
        body: String? = null,
        headers: Map<String, String> = emptyMap(),
        contentType: String = "application/json;charset=UTF-8",
        cookies: CookieManager? = null
    ): String = RequestDiagnostics.capture("网络请求") {
        execute(url, body, headers, contentType, cookies)
    }

    private fun execute(
        url: String,
        body: String?,
        headers: Map<String, String>,
        contentType: String,
        cookies: CookieManager?
    ): String {
        val diagnostic = RequestDiagnostics.request(url, body, headers, contentType)
        val uri = URI(url)
        // Sits outside the try, so a host not in ALLOWED_HOSTS fails with IllegalArgumentException
        // before any connection opens and is not mapped to CampusApiException.
        require(uri.host in ALLOWED_HOSTS)
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Accept", "application/json")
            headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            val storedCookies = cookies?.get(uri, emptyMap()) ?: emptyMap()
            // Records only whether credential headers are present, never their values.
            diagnostic?.transport = buildString {
                val hasAuthorization = headers.keys.any { it.equals("Authorization", ignoreCase = true) }
                val hasCsrf = headers.keys.any { it.equals("x-csrf-token", ignoreCase = true) }
                val hasCookie = storedCookies.any { (name, values) -> 
                    name.equals("Cookie", ignoreCase = true) && values.any { it.isNotBlank() } 
                }
                append("认证头存在: ").append(hasAuthorization)
                append("；CSRF头存在: ").append(hasCsrf)
                append("；Cookie头存在: ").append(hasCookie)
            }
            // Each stored header name is set with its values joined by "; ", replacing any caller
            // header of the same name.
            storedCookies.forEach { (name, values) -> connection.setRequestProperty(name, values.joinToString("; ")) }
            if (body != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", contentType)
            }
            // Headers are captured before the body is written, because requestProperties cannot be
            // read once the connection is connected.
            RequestDiagnostics.outgoingHeaders(diagnostic, connection.requestProperties)
            if (body != null) {
                connection.outputStream.use { output ->
                    output.write(body.toByteArray(Charsets.UTF_8))
                }
            }
            // Reading responseCode sends the request and waits for the status line.
            val status = connection.responseCode
            diagnostic?.status = status
            RequestDiagnostics.responseHeaders(diagnostic, connection.headerFields)
            if (status !in 200..299) RequestDiagnostics.errorResponse(diagnostic, connection)
            // Null keys are dropped because HttpURLConnection reports the status line under a null
            // key.
            cookies?.put(uri, connection.headerFields.filterKeys { it != null })
            cookies?.let(SchoolCookies::remember)
            if (uri.host == "203.0.113.10" && status in 300..399) {
                // Resolves a relative Location against the request URI and keeps only its path; a
                // parse failure yields "", which matches no login path.
                val location = runCatching { uri.resolve(connection.getHeaderField("Location") ?: "").path }.getOrDefault("")
                if (location == "/login" || location == "/m/login" || location.endsWith("/m/login")) {
                    throw CampusApiException("学校登录已失效，请重新登录", authenticationFailed = true)
                }
            }
            if (status == 401) {
                if (uri.host == "203.0.113.10") {
                    throw CampusApiException("登录失效，请重新登录", authenticationFailed = true)
                }
                throw CampusApiException("服务凭据无效，请检查对应的 API Key")
            }
            if (status == 403) throw CampusApiException("当前账号没有该查询的访问权限")
            if (status !in 200..299) throw CampusApiException("服务暂不可用（HTTP $status）")
            // Reads in 8 KiB chunks and aborts once the total passes 4,194,304 bytes, so a chunk
            // that brings it to 4,194,305 throws.
            val maximumBytes = 4 * 1024 * 1024
            val bytes = connection.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(8 * 1024)
                var total = 0
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    total += count
                    if (total > maximumBytes) throw CampusApiException("响应过大，已停止读取")
                    output.write(buffer, 0, count)
                }
                output.toByteArray()
            }
            if (bytes.size > maximumBytes) throw CampusApiException("响应过大，已停止读取")
            val responseBody = String(bytes, Charsets.UTF_8)
            RequestDiagnostics.response(diagnostic, responseBody)
            return responseBody
        } catch (error: CampusApiException) {
            throw error
        } catch (error: SocketTimeoutException) {
            throw CampusApiException("网络超时，请稍后重试").apply { initCause(error) }
        } catch (error: IOException) {
            throw CampusApiException("网络连接失败，请检查网络").apply { initCause(error) }
        } finally {
            diagnostic?.elapsed = SystemClock.elapsedRealtime() - diagnostic!!.started
            connection.disconnect()
        }
    }
}
