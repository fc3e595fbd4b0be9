/*
 * Publishes a release policy with a minimum version code of 38 and starts the update check through
 * a normal data refresh. The app must then show the required-update screen, and other entry
 * activities must forward to MainActivity and close. A later policy revision with a lower minimum
 * must lift the block when the user checks again. Release data is edited through TestHost, and
 * ReleaseMetadata is invalidated after each edit so the next read sees the change; reset()
 * restores the data afterwards.
 */
package cn.lorreza.lightxgbeta.update

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.lorreza.lightxgbeta.MainActivity
import cn.lorreza.lightxgbeta.Onboarding
import cn.lorreza.lightxgbeta.TestHost
import cn.lorreza.lightxgbeta.data.LightXGApplication
import cn.lorreza.lightxgbeta.launcher.QuickEntryActivity
import cn.lorreza.lightxgbeta.navigation.LearningVerificationActivity
import java.time.Duration
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

// The screen's own coroutines resume on the main thread as on a device (v2 rule: a standard test dispatcher).
@RunWith(AndroidJUnit4::class)
@Config(sdk = [35])
class MandatoryUpdateTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val repository get() = (compose.activity.application as LightXGApplication).repository
    private val policy = """{"schemaVersion":1,"revision":1,"packageName":"cn.lorreza.lightxgbeta","minimumVersionCode":38,"reason":"旧版无法登录"}"""

    @After fun reset() = TestHost.resetData()

    /**
     * With substring set, the text may be part of a longer label.
     */
    private fun waitFor(text: String, timeout: Long = 20_000) =
        compose.waitUntil(timeout) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun until(timeout: Long = 20_000, condition: () -> Boolean) =
        compose.waitUntil(timeout) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); condition() }

    private fun releases(edit: JSONObject.() -> Unit) {
        TestHost.setData("releases", JSONObject(TestHost.data("releases")).apply(edit).toString())
        // Drops the cached release metadata, so the next check parses the edited data.
        ReleaseMetadata.invalidate()
    }

    @Test
    fun requiredVersionReplacesTheAppUntilAReleaseLiftsIt() {
        Onboarding.complete(compose)
        releases { put("policy", JSONObject(policy)) }
        MandatoryUpdates.lastAttempt = -1L // a fresh process has made no check yet
        // The check follows the first successful business fetch, here the weather.
        compose.runOnUiThread {
            // The preferences change on the UI thread; the next wait makes sure the change is
            // visible before refresh starts.
            repository.updatePreferences { it.copy(amapKey = "amap-stub-key-0001", cityCode = "330112") }
        }
        until { repository.preferences.amapKey.isNotEmpty() }
        // refresh is a suspend call, so it is launched on a separate main-thread scope, with
        // school and electricity syncing turned off.
        compose.runOnUiThread { MainScope().launch { repository.refresh(syncSchool = false, syncElectric = false) } }
        until { compose.onAllNodesWithText("需要更新才能继续使用").fetchSemanticsNodes().isNotEmpty() }
        listOf("旧版无法登录", "立即更新", "浏览器下载", "重新检查", "退出").forEach { compose.onNodeWithText(it).assertExists() }
        listOf(QuickEntryActivity::class.java, LearningVerificationActivity::class.java).forEach { type ->
            val entry = Robolectric.buildActivity(type, Intent().putExtra("account", "13800000001")).create().get()
            assertEquals(MainActivity::class.java.name, shadowOf(entry).nextStartedActivity.component?.className)
            assertTrue(entry.isFinishing)
        }
        // A higher revision with a lower minimum, 37, must lift the block once the user checks
        // again.
        releases { put("policy", JSONObject(policy).put("revision", 2).put("minimumVersionCode", 37)) }
        // Clears earlier toasts, so the last assertion sees only the toast shown when the block is
        // lifted.
        ShadowToast.reset()
        compose.onNodeWithText("重新检查").performClick()
        until { MandatoryUpdates.required.value == null }
        // The main screen must come back once nothing is required.
        waitFor("今日课程")
        assertEquals("已解除更新限制", ShadowToast.getTextOfLatestToast())
    }
}
