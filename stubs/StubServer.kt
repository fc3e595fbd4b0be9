// Stand-in for the outside servers the app calls (school system, electricity, weather, AI chat, GitHub/Gitee
// releases, the learning platform): one local server on 127.0.0.1:${stub.port} that the JVM's http(s).proxyHost
// settings point every app request at. Plain-HTTP proxy requests are answered directly; `CONNECT host:443` is
// accepted and the tunnel is wrapped in a server-mode TLS socket showing target/stubs/keystore.p12's certificate.
// Every answer is computed from the request and stubs/data.json by the per-service handlers in this folder.
package stubs

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import org.json.JSONObject

class StubRequest(
    val method: String,
    val scheme: String,
    val host: String,
    val path: String,
    val rawQuery: String?,
    private val headers: Map<String, String>,
    val body: ByteArray,
) {
    val query: Map<String, String> = decodeForm(rawQuery.orEmpty())
    val text: String get() = String(body, Charsets.UTF_8)
    fun header(name: String): String? = headers[name.lowercase()]
    val cookies: Map<String, String> = header("cookie").orEmpty().split(';').filter { '=' in it }
        .associate { it.substringBefore('=').trim() to it.substringAfter('=').trim() }
    fun form(): Map<String, String> = decodeForm(text)
    fun json(): JSONObject = if (text.isBlank() || text.trim() == "null") JSONObject() else JSONObject(text)
    override fun toString() = "$method $scheme://$host$path${rawQuery?.let { "?$it" }.orEmpty()}"

    companion object {
        fun decodeForm(text: String): Map<String, String> = text.split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
    }
}

class StubResponse(
    val status: Int,
    val contentType: String? = null,
    val body: ByteArray = ByteArray(0),
    val headers: List<Pair<String, String>> = emptyList(),
    /** When set, the body is sent with chunked transfer encoding, one chunk per [ChunkWriter.send]. */
    val stream: ((ChunkWriter) -> Unit)? = null,
) {
    fun withHeaders(vararg extra: Pair<String, String>) = StubResponse(status, contentType, body, headers + extra, stream)

    companion object {
        fun json(value: Any, status: Int = 200) = StubResponse(status, "application/json;charset=UTF-8", value.toString().toByteArray())
        fun html(value: String, status: Int = 200) = StubResponse(status, "text/html;charset=UTF-8", value.toByteArray())
        fun text(value: String, status: Int = 200) = StubResponse(status, "text/plain;charset=UTF-8", value.toByteArray())
        fun redirect(location: String, status: Int = 302) = StubResponse(status, headers = listOf("Location" to location))
        fun notFound(request: StubRequest) = text("stubs: nothing at $request", 404)
    }
}

class ChunkWriter(private val output: OutputStream) {
    fun send(text: String) {
        val bytes = text.toByteArray(Charsets.UTF_8)
        if (bytes.isEmpty()) return
        output.write("${Integer.toHexString(bytes.size)}\r\n".toByteArray())
        output.write(bytes)
        output.write("\r\n".toByteArray())
        output.flush()
    }
}

object StubServer {
    private const val RUNNING = "stubs.server.running"

    /** Starts the server once per JVM, whichever Robolectric sandbox class loader asks first. */
    @JvmStatic
    fun start() {
        synchronized(System.getProperties()) {
            if (System.getProperty(RUNNING) != null) return
            val port = System.getProperty("stub.port")?.toInt() ?: 18480
            val data = StubData.load()
            val routes = StubRoutes(data)
            val tls = sslContext()
            val server = try {
                ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))
            } catch (error: java.net.BindException) {
                throw IllegalStateException("stubs: port $port is taken (another test run?); run with -Dstub.port=<a free port>", error)
            }
            val pool = Executors.newCachedThreadPool { task ->
                Thread(task, "stubs-connection").apply { isDaemon = true; contextClassLoader = StubServer::class.java.classLoader }
            }
            Thread({
                while (true) {
                    val socket = runCatching { server.accept() }.getOrNull() ?: break
                    pool.execute { serve(socket, routes, tls) }
                }
            }, "stubs-accept").apply { isDaemon = true; start() }
            System.setProperty(RUNNING, "127.0.0.1:$port")
        }
    }

    private fun sslContext(): SSLContext {
        val password = (System.getProperty("stub.password") ?: "stubs-only").toCharArray()
        val file = File(System.getProperty("stub.keystore") ?: "target/stubs/keystore.p12")
        val store = KeyStore.getInstance("PKCS12", "SUN").apply { file.inputStream().use { load(it, password) } }
        val keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(store, password) }
        // The JVM's first TLS provider: Conscrypt once Robolectric has installed it, else the JDK's own. The JDK's TLS
        // classes read their EC groups once, through the first EC provider, and fail on Conscrypt's: creating an
        // engine now has them read while the JDK's providers still come first.
        return SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null); createSSLEngine() }
    }

    private fun serve(socket: Socket, routes: StubRoutes, tls: SSLContext) {
        socket.use {
            try {
                socket.soTimeout = 60_000
                val input = socket.getInputStream()
                val line = readLine(input) ?: return
                val headers = readHeaders(input)
                val parts = line.split(' ')
                if (parts.size < 3) return
                if (parts[0] == "CONNECT") {
                    val host = parts[1].substringBefore(':')
                    socket.getOutputStream().apply { write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray()); flush() }
                    // A real proxy would relay the tunnel's bytes to the host named in CONNECT;
                    // this stub never contacts that host and instead answers the tunnelled request
                    // itself from the routes.
                    val secure = tls.socketFactory.createSocket(socket, host, socket.port, true) as SSLSocket
                    secure.useClientMode = false
                    secure.use {
                        secure.startHandshake()
                        val innerInput = secure.inputStream
                        val innerLine = readLine(innerInput) ?: return
                        val innerHeaders = readHeaders(innerInput)
                        val target = innerLine.split(' ').getOrNull(1) ?: return
                        val uri = URI(target)
                        respond(secure.outputStream, routes, StubRequest(innerLine.substringBefore(' '), "https", host,
                            uri.rawPath, uri.rawQuery, innerHeaders, readBody(innerInput, innerHeaders)))
                    }
                } else {
                    val uri = URI(parts[1])
                    val host = uri.host ?: headers["host"].orEmpty().substringBefore(':')
                    val port = if (uri.host != null) uri.port else headers["host"]?.substringAfter(':', "")?.toIntOrNull() ?: -1
                    val hostWithPort = if (port == -1 || port == 80) host else "$host:$port"
                    respond(socket.getOutputStream(), routes, StubRequest(parts[0], "http", hostWithPort, uri.rawPath,
                        uri.rawQuery, headers, readBody(input, headers)))
                }
            } catch (_: IOException) {
                // The client went away or the handshake failed (e.g. a host missing from the certificate).
            }
        }
    }

    private fun respond(output: OutputStream, routes: StubRoutes, request: StubRequest) {
        val response = try {
            routes.answer(request)
        } catch (error: Exception) {
            StubResponse.text("stubs: ${error.javaClass.simpleName}: ${error.message}", 500)
        }
        val head = StringBuilder("HTTP/1.1 ${response.status} ${reason(response.status)}\r\n")
        response.contentType?.let { head.append("Content-Type: ").append(it).append("\r\n") }
        response.headers.forEach { (name, value) -> head.append(name).append(": ").append(value).append("\r\n") }
        // Unlike an HTTP/1.1 server, which keeps a connection open for more requests by default,
        // this server answers exactly one request per connection, including inside a tunnel, and
        // says so here before the socket is closed.
        head.append("Connection: close\r\n")
        if (response.stream != null) head.append("Transfer-Encoding: chunked\r\n\r\n")
        else head.append("Content-Length: ").append(response.body.size).append("\r\n\r\n")
        output.write(head.toString().toByteArray(Charsets.UTF_8))
        if (response.stream != null) {
            output.flush()
            response.stream.invoke(ChunkWriter(output))
            output.write("0\r\n\r\n".toByteArray())
        } else if (request.method != "HEAD") {
            output.write(response.body)
        }
        output.flush()
    }

    private fun reason(status: Int) = when (status) {
        200 -> "OK"; 202 -> "Accepted"; 301 -> "Moved Permanently"; 302 -> "Found"; 400 -> "Bad Request"
        401 -> "Unauthorized"; 402 -> "Payment Required"; 403 -> "Forbidden"; 404 -> "Not Found"
        429 -> "Too Many Requests"; 500 -> "Internal Server Error"; else -> "Status"
    }

    /** Reads one CRLF-terminated line byte by byte, so no byte past the headers is consumed. */
    private fun readLine(input: InputStream): String? {
        val bytes = ByteArrayOutputStream()
        while (true) {
            val b = input.read()
            if (b < 0) return if (bytes.size() == 0) null else bytes.toString(Charsets.UTF_8.name())
            if (b == '\n'.code) return bytes.toString(Charsets.UTF_8.name()).removeSuffix("\r")
            bytes.write(b)
        }
    }

    private fun readHeaders(input: InputStream): Map<String, String> = buildMap {
        while (true) {
            val line = readLine(input) ?: break
            if (line.isEmpty()) break
            put(line.substringBefore(':').trim().lowercase(), line.substringAfter(':', "").trim())
        }
    }

    private fun readBody(input: InputStream, headers: Map<String, String>): ByteArray {
        if (headers["transfer-encoding"]?.contains("chunked", true) == true) {
            val body = ByteArrayOutputStream()
            while (true) {
                val size = readLine(input)?.substringBefore(';')?.trim()?.toInt(16) ?: break
                if (size == 0) { readHeaders(input); break }
                body.write(readExactly(input, size))
                readLine(input)
            }
            return body.toByteArray()
        }
        return readExactly(input, headers["content-length"]?.toIntOrNull() ?: 0)
    }

    private fun readExactly(input: InputStream, size: Int): ByteArray {
        val bytes = ByteArray(size)
        var read = 0
        while (read < size) {
            val count = input.read(bytes, read, size - read)
            if (count < 0) throw IOException("request body ended early")
            read += count
        }
        return bytes
    }
}

/** Hands each request to the service that owns its host. */
class StubRoutes(private val data: StubData) {
    private val school = SchoolStub(data)
    private val electricity = ElectricityStub(data)
    private val weather = WeatherStub(data)
    private val chat = ChatStub(data)
    private val releases = ReleaseStub(data)
    private val learning = LearningStub(data)

    fun answer(request: StubRequest): StubResponse = when {
        request.host == "203.0.113.10:1004" -> school.answer(request)
        request.host == "hangdian.energyman.cn" -> electricity.answer(request)
        request.host == "restapi.amap.com" -> weather.answer(request)
        request.host == "api.deepseek.com" -> chat.answer(request)
        request.host in ReleaseStub.HOSTS -> releases.answer(request)
        request.host.endsWith("chaoxing.com") -> learning.answer(request)
        request.host == CONTROL_HOST -> control(request)
        else -> StubResponse.text("stubs: unknown host ${request.host}", 502)
    }

    /**
     * Lets a test change the data a service answers from: `PUT http://stubs.local/data/<block>` replaces one top-level
     * block of data.json (in memory), `GET` reads it, `POST /reset` reloads the file.
     */
    private fun control(request: StubRequest): StubResponse = synchronized(data.root) {
        val block = request.path.removePrefix("/data/")
        when {
            request.path == "/reset" && request.method == "POST" -> {
                val fresh = StubData.load().root
                fresh.keys().forEach { data.root.put(it, fresh.get(it)) }
                StubResponse.text("reset")
            }
            request.path.startsWith("/data/") && request.method == "PUT" -> {
                data.root.put(block, org.json.JSONObject(request.text)); StubResponse.text("ok")
            }
            request.path.startsWith("/data/") && data.root.has(block) -> StubResponse.json(data.root.get(block))
            else -> StubResponse.notFound(request)
        }
    }

    companion object {
        const val CONTROL_HOST = "stubs.local"
    }
}
