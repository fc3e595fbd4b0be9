/*
 * Runs the chat flow through the Compose UI of MainActivity. The first test goes through
 * onboarding, saves a key from the key page, and sends a question with a text file returned by the
 * document picker. It then checks that the answer is rendered as markdown and clears the history.
 * The second test stops a running answer. waitFor matches text as a substring, while until also
 * idles the main looper on each poll so repository changes become visible.
 */
package cn.lorreza.lightxgbeta

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.lorreza.lightxgbeta.data.LightXGApplication
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(sdk = [35])
class ChatTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    /**
     * This is a getter, so compose.activity is only read after the rule has started the activity.
     */
    private val repository get() = (compose.activity.application as LightXGApplication).repository

    private fun waitFor(text: String, timeout: Long = 15_000) =
        compose.waitUntil(timeout) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    // compose.waitUntil only advances the frame clock; the app's coroutines resume through the main looper.
    private fun until(timeout: Long = 15_000, condition: () -> Boolean) =
        compose.waitUntil(timeout) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    @Test
    fun userSavesTheKeyAsksAndClearsTheHistory() {
        Onboarding.complete(compose)
        // Setting requestedPage on the UI thread opens the AI page. With no key saved, that page
        // shows the prompt that leads to key management.
        compose.runOnUiThread { repository.requestedPage = "ai" }
        waitFor("请先在 Key 管理中填写 DeepSeek Key")
        compose.onNodeWithText("请先在 Key 管理中填写 DeepSeek Key").performClick()
        waitFor("DeepSeek 按用量计费")
        // The page has more than one API Key field and 保存 button; the test fills the first field
        // and presses the second button.
        compose.onAllNodesWithText("API Key")[0].performScrollTo().performTextInput("sk-stub-0123456789abcdef0123456789abcdef")
        compose.onAllNodesWithText("保存")[1].performScrollTo().performClick()
        until { repository.preferences.deepSeekKey.isNotEmpty() }
        // Saving the key also leaves the model preference as "deepseek-chat".
        assertEquals("deepseek-chat", repository.preferences.aiModel)
        compose.runOnUiThread { repository.requestedPage = "ai" }
        waitFor("输入问题")
        compose.onNodeWithText("输入问题").performTextInput("3 + 4 等于几")
        // The attachment comes back from the system's document picker.
        val file = File(compose.activity.cacheDir, "note.txt").apply { writeText("课程笔记：第三章") }
        compose.onNodeWithText("附件").performClick()
        // Tapping 附件 starts an activity for a result. The shadow records it, and receiveResult
        // answers on the UI thread with RESULT_OK and the file's Uri.
        val picker = shadowOf(compose.activity).nextStartedActivityForResult
        compose.runOnUiThread { shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file))) }
        // The attachment text 课程笔记：第三章 is 8 characters, counting the full-width colon.
        waitFor("附件 8 字")
        compose.onNodeWithText("发送").performClick()
        waitFor("这是本次对话的第 1 个问题", 20_000)
        waitFor("3 + 4 = 7")
        until { !repository.aiBusy }
        // The stored user message is the typed question, a blank line, then the attachment text.
        assertEquals("3 + 4 等于几\n\n课程笔记：第三章", repository.messages.first().text)
        assertEquals("complete", repository.messages.last().status)
        // The answer is rendered as markdown, not shown with its markup.
        assertTrue(compose.onAllNodesWithText("**", substring = true).fetchSemanticsNodes().isEmpty())
        compose.onNodeWithText("清空").performClick()
        waitFor("清空对话记录？")
        compose.onAllNodesWithText("清空")[1].performClick()
        until { repository.messages.isEmpty() }
        waitFor("有什么想问的？")
        assertTrue(compose.onAllNodesWithText("这是本次对话", substring = true).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun stopEndsTheStreamAsStopped() {
        until { repository.loaded }
        compose.runOnUiThread { repository.updatePreferences { it.copy(deepSeekKey = "sk-stub-0123456789abcdef0123456789abcdef") } }
        until { repository.preferences.deepSeekKey.isNotEmpty() }
        compose.runOnUiThread {
            // Both calls run in one UI-thread block, so no main-looper work runs between starting
            // the request and stopping it.
            assertTrue(repository.ask("你好"))
            repository.stopAi()
        }
        until { !repository.aiBusy }
        assertEquals("stopped", repository.messages.last().status)
    }
}
