/*
 * Drives the chat repository directly, without any UI, to check its rules. No request goes out
 * without a DeepSeek key, and refused or broken replies end as "interrupted" with a toast. Only
 * recent history is sent, and attachments over 128 KB are refused. Each test first sets a key
 * through preferences and then polls with until, which advances the main looper because the
 * repository's results and toasts arrive there. TestHost.resetData puts the served data back after
 * every test.
 */
package cn.lorreza.lightxgbeta

import android.net.Uri
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.lorreza.lightxgbeta.data.LightXGApplication
import cn.lorreza.lightxgbeta.domain.ChatMessage
import cn.lorreza.lightxgbeta.ui.loadAttachment
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
@Config(sdk = [35])
class ChatRulesTest {
    /**
     * These getters look up the application and its repository on every access instead of holding
     * one captured instance.
     */
    private val app get() = ApplicationProvider.getApplicationContext<LightXGApplication>()
    private val repository get() = app.repository
    private val key = "sk-stub-0123456789abcdef0123456789abcdef"

    @After fun reset() = TestHost.resetData()

    /**
     * Polls for up to 20 s. Each round advances the paused main looper by 50 ms and sleeps 10 ms
     * so background work can progress. check throws IllegalStateException("timed out") once the
     * deadline has passed.
     */
    private fun until(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    /**
     * Waits for the initial load before updating, then waits until preferences report the new key,
     * so the next ask already sees it.
     */
    private fun useKey(value: String) {
        until { repository.loaded }
        repository.updatePreferences { it.copy(deepSeekKey = value) }
        until { repository.preferences.deepSeekKey == value }
    }

    /**
     * Asserts that the request was accepted, waits until aiBusy clears, and returns the last
     * message, which the callers treat as the answer.
     */
    private fun ask(question: String): ChatMessage {
        assertTrue(repository.ask(question))
        until { !repository.aiBusy }
        return repository.messages.last()
    }

    @Test
    fun withoutAKeyNothingIsAsked() {
        until { repository.loaded }
        // With no key, ask returns false and adds no message. The toast is posted to the main
        // looper, so idle() runs it before it is read.
        assertEquals(false, repository.ask("你好"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("请先在 Key 管理中填写 DeepSeek Key", ShadowToast.getTextOfLatestToast())
        assertTrue(repository.messages.isEmpty())
    }

    @Test
    fun refusedRequestsShowTheAppsMessages() {
        listOf(
            "sk-stub-unknown" to "AI 服务凭据无效或无访问权限，请核对 Key",
            "sk-stub-no-balance" to "AI 服务余额不足，请检查账户余额",
        ).forEach { (value, message) ->
            useKey(value)
            // Each refused key leaves the answer marked "interrupted" and shows the toast paired
            // with that key.
            assertEquals("interrupted", ask("你好").status)
            assertEquals(message, ShadowToast.getTextOfLatestToast())
        }
        // With this key, the first question completes and a second one asked right after it is
        // refused as too frequent.
        useKey("sk-stub-one-per-minute")
        assertEquals("complete", ask("第一问").status)
        assertEquals("interrupted", ask("第二问").status)
        assertEquals("AI 请求过于频繁，请稍后重试", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun streamsThatDoNotFinishKeepTheTextAndSaySo() {
        // Reads the served deepseek data as JSON, appends two keys with a balance of 5.0 whose
        // stream setting is "cut" or "error", and writes the data back so those keys are accepted.
        val data = JSONObject(TestHost.data("deepseek"))
        data.getJSONArray("keys")
            .put(JSONObject().put("key", "sk-stub-cut").put("balance", 5.0).put("stream", "cut"))
            .put(JSONObject().put("key", "sk-stub-error").put("balance", 5.0).put("stream", "error"))
        TestHost.setData("deepseek", data.toString())
        listOf(
            "sk-stub-cut" to "回答未完整结束，已保留收到的内容",
            "sk-stub-error" to "AI 服务中断了回答，请稍后重试",
        ).forEach { (value, message) ->
            useKey(value)
            val answer = ask("你好")
            assertEquals("interrupted", answer.status)
            // answer.text is passed as the assertion message so a failure shows the received text.
            // The prefix proves the partial text was kept.
            assertTrue(answer.text, answer.text.startsWith("这是本次对话"))
            assertEquals(message, ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun onlyTheLastFortyMessagesAreSent() {
        useKey(key)
        // 25 question and answer pairs make 50 earlier messages, and the new question makes 51.
        // The last 40 start at 回答6 and hold 问题7 to 问题25 plus the new question, which is 20
        // questions, matching the expected reply.
        repository.messages = (1..25).flatMap { listOf(ChatMessage("user", "问题$it"), ChatMessage("assistant", "回答$it")) }
        val answer = ask("最后的问题")
        assertEquals("complete", answer.status)
        assertTrue(answer.text, answer.text.startsWith("这是本次对话的第 20 个问题"))
    }

    @Test
    fun attachmentsOverTheLimitAreRefused() {
        until { repository.loaded }
        val attachment = mutableStateOf("")
        val expanded = mutableStateOf(false)
        fun load(bytes: Int) {
            // Writes bytes / 3 three-byte UTF-8 characters and bytes % 3 one-byte 'a's, so the
            // file is exactly `bytes` long. 131072 gives 43690 字 and 2 'a', which is 43692
            // characters.
            val file = File(app.cacheDir, "attachment-$bytes.txt").apply { writeText("字".repeat(bytes / 3) + "a".repeat(bytes % 3)) }
            // loadAttachment suspends, so it runs under runBlocking. idle() then delivers any
            // toast it posted.
            runBlocking { loadAttachment(app, Uri.fromFile(file), attachment, expanded, repository) }
            shadowOf(Looper.getMainLooper()).idle()
        }
        load(128 * 1024)
        assertEquals(128 * 1024 / 3 + 128 * 1024 % 3, attachment.value.length)
        attachment.value = ""
        // One byte over 131072 is refused, so the attachment text stays empty.
        load(128 * 1024 + 1)
        assertEquals("", attachment.value)
        assertEquals("仅支持不超过128KB的UTF-8文本附件", ShadowToast.getTextOfLatestToast())
    }
}
