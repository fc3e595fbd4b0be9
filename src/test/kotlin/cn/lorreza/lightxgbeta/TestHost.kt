package cn.lorreza.lightxgbeta

import android.os.Looper
import android.webkit.CookieManager
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.robolectric.Shadows.shadowOf
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import stubs.AndroidKeyStoreProvider
import stubs.MediaDownloads
import stubs.StubServer

/**
 * The host's part for tests: the Android Keystore stand-in and the stub server (stubs/), once per JVM. The JVM's proxy
 * and trust-store settings (pom.xml's surefire argLine) point the app's own URLs at the stub server.
 */
object TestHost {
    /** Runs the main looper (where the repository's scope lives) until [until] holds, for at most 20 s. */
    fun pump(until: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!until()) {
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(5)
        }
    }

    fun start() {
        AndroidKeyStoreProvider.register()
        StubServer.start()
    }

    /** Replaces one top-level block of stubs/data.json (e.g. "releases") in the running stub server. */
    fun setData(block: String, json: String) {
        start()
        call("PUT", "http://stubs.local/data/$block", json)
    }

    fun data(block: String): String = call("GET", "http://stubs.local/data/$block", null)

    /** Puts every block of stubs/data.json back as the file has it. */
    fun resetData() {
        start()
        call("POST", "http://stubs.local/reset", "")
    }

    /**
     * Signs in to the learning platform stand-in the way its login page does (the WebView can't load pages under
     * Robolectric) and leaves the session cookies in the WebView cookie store, where the app's LearningClient reads them.
     */
    fun learningLogin(phone: String, password: String) {
        start()
        val connection = URL("https://passport2.chaoxing.com/fanyalogin").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            connection.outputStream.use {
                it.write("uname=${URLEncoder.encode(phone, "UTF-8")}&password=${URLEncoder.encode(password, "UTF-8")}".toByteArray())
            }
            check(connection.responseCode == 200 && connection.inputStream.readBytes().decodeToString().contains("\"status\":true")) {
                "learning login refused for $phone"
            }
            val cookies = connection.headerFields.filterKeys { it.equals("Set-Cookie", true) }.values.flatten()
            val manager = CookieManager.getInstance()
            listOf("passport2.chaoxing.com", "i.chaoxing.com", "i.mooc.chaoxing.com", "mooc1.chaoxing.com", "mooc2-ans.chaoxing.com")
                .forEach { host -> cookies.forEach { manager.setCookie("https://$host/", it) } }
            manager.flush()
        } finally {
            connection.disconnect()
        }
    }

    private fun call(method: String, url: String, body: String?): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8")
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            check(connection.responseCode == 200) { "stubs control $method $url: HTTP ${connection.responseCode}" }
            return connection.inputStream.readBytes().decodeToString()
        } finally {
            connection.disconnect()
        }
    }
}

/** Waits until a node shows [text], for at most [timeout] ms. */
fun ComposeTestRule.waitFor(text: String, timeout: Long = 10_000) =
    waitUntil(timeout) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

/** Waits for [text], then scrolls the first node that shows it into view and taps it. */
fun ComposeTestRule.tap(text: String) {
    waitFor(text)
    onAllNodesWithText(text)[0].performScrollTo().performClick()
}

/**
 * Robolectric runs this (listed in src/test/resources/META-INF/services) before it creates each test's Application, so
 * LightXGApplication's first Keystore use and requests already find the host in place, whichever runner a test uses;
 * the Downloads stand-in is registered afresh, as Robolectric clears its content providers after each test.
 */
class TestHostPlugin : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        TestHost.start()
        MediaDownloads.register()
    }
}
