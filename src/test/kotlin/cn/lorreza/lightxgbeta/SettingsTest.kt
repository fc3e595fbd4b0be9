/*
 * Drives MainActivity's settings pages through Compose and Robolectric shadows after
 * Onboarding.complete. Helpers wait for texts with 10 s limits, tap nodes by text and index, and
 * idle the main looper while polling repository state. They also drain the queue of
 * started-activity intents. Each test changes something through the UI, then checks both what
 * appears on screen or in a toast and the preferences, files, system state or intents that result.
 */
package cn.lorreza.lightxgbeta

import android.Manifest
import android.app.ActivityManager
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.lorreza.lightxgbeta.data.LightXGApplication
import java.io.File
import java.time.Duration
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
@Config(sdk = [35])
class SettingsTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    private val repository get() = (compose.activity.application as LightXGApplication).repository

    /**
     * substring is passed positionally to onAllNodesWithText, so waitFor(x, true) also accepts
     * longer texts containing x.
     */
    private fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Matches exact text and returns once no node shows it, for example after a dialog closes.
     */
    private fun gone(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /**
     * index picks among nodes with equal text in tree order, so index 8 is the ninth "查看许可证"
     * button.
     */
    private fun tap(text: String, index: Int = 0) {
        waitFor(text)
        val node = compose.onAllNodesWithText(text)[index]
        // The bottom bar's tabs sit outside any scrolling container.
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    /** Waits for the repository's own work, letting the main looper run its posted steps meanwhile. */
    private fun until(timeout: Long = 10_000, condition: () -> Boolean) = compose.waitUntil(timeout) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    private fun join(job: Job) = until { job.isCompleted }

    private fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    private fun openSettings(page: String) {
        tap("设置")
        tap(page)
    }

    /**
     * nextStartedActivity removes and returns the oldest recorded intent and gives null when none
     * remain, which ends the sequence. Each call therefore empties the queue, and a call made
     * before a tap discards older intents.
     */
    private fun startedIntents(): List<Intent> =
        generateSequence { shadowOf(compose.activity.application).nextStartedActivity }.toList()

    @Test
    fun developerModeIsRefusedAfterALoginWhileTheSchoolIdentityIsNotLive() {
        Onboarding.complete(compose)
        join(repository.addAccount("2023010101", "Stub-pass-1"))
        // Adding the account must first succeed, so the later refusal is not caused by a missing
        // login.
        until { ShadowToast.showedToast("学校身份已确认，账号加密保存在本机") }
        openSettings("开发者选项")
        waitFor("需要安全的运行环境和已验证的数字信工账号")
        tap("开发者模式")
        // The switch is refused with a toast and developerMode stays false.
        until { ShadowToast.showedToast("请先绑定并同步正方教务账号") }
        assertFalse(repository.preferences.developerMode)
        // The option that depends on developer mode does not appear.
        assertTrue(compose.onAllNodesWithText("自动复制错误信息").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun aSemesterStartThatIsNotADateIsRefusedAndADateIsSaved() {
        Onboarding.complete(compose)
        val before = repository.preferences.semester
        openSettings("账号管理")
        val field = "学期第一周周一（如 2026-09-07）"
        waitFor(field)
        // Slashes instead of dashes: saving is refused with a toast and semester keeps its
        // previous value.
        compose.onNodeWithText(field).performScrollTo().performTextReplacement("2026/09/07")
        tap("保存学期")
        until { ShadowToast.showedToast("学期日期格式不正确，请按 2026-09-07 填写，原设置已保留") }
        assertEquals(before, repository.preferences.semester)
        compose.onNodeWithText(field).performTextReplacement("2026-09-07")
        tap("保存学期")
        until { repository.preferences.semester == "2026-09-07" }
    }

    @Test
    fun clearingWeatherAndTheTemporaryCacheRemovesThem() {
        Onboarding.complete(compose)
        // A weather key must be set before refresh has anything to fetch.
        join(repository.update { it.copy(amapKey = "amap-stub-key-0001") })
        // The fetch itself, not the weather job, whose lock is shared by every test of this JVM.
        compose.runOnUiThread { MainScope().launch { repository.refresh(syncSchool = false, syncElectric = false) } }
        until(20_000) { repository.weather != null }
        // dataStorageSizes maps "weather" to a byte count, which is positive after the fetch and
        // must be 0 after clearing.
        assertTrue(runBlocking { repository.dataStorageSizes() }.getValue("weather") > 0)
        // A 4096-byte file in cacheDir that clearing the temporary cache must delete.
        val file = File(compose.activity.cacheDir, "leftover.bin").apply { writeBytes(ByteArray(4096)) }
        openSettings("数据管理")
        // Entries are tapped only once the sizes have finished computing.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("计算中…").fetchSemanticsNodes().isEmpty() }
        tap("天气")
        tap("确认")
        until { ShadowToast.showedToast("已清除所选本地数据") }
        assertEquals(null, repository.weather)
        assertEquals(0L, runBlocking { repository.dataStorageSizes() }.getValue("weather"))
        tap("临时缓存")
        tap("确认")
        until { !file.exists() }
        until { ShadowToast.showedToast("缓存已清理，账号和已保存数据已保留") }
    }

    @Test
    fun revokingTheDisclaimerAsksTwiceAndWipesTheAppDataAfterTheCountdown() {
        Onboarding.complete(compose)
        openSettings("安全设置")
        tap("撤销免责声明认定")
        waitFor("确定要撤销免责声明认定吗")
        tap("确认")
        waitFor("确定（5秒）")
        // The first tap lands during the 5-second countdown, and the user data must not be cleared
        // yet.
        tap("确定（5秒）")
        val manager = compose.activity.getSystemService(ActivityManager::class.java)
        assertFalse(shadowOf(manager).isApplicationUserDataCleared)
        // Six simulated seconds on both the looper and the Compose clock carry the countdown past
        // 5 s, so the button reads "确定" and its tap clears the user data.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        compose.mainClock.advanceTimeBy(6_000)
        tap("确定")
        assertTrue(shadowOf(manager).isApplicationUserDataCleared)
    }

    @Test
    fun aboutShowsTheVersionEachLicenceTextAndTheFeedbackLink() {
        Onboarding.complete(compose)
        openSettings("关于App")
        waitFor("版本 ${BuildConfig.VERSION_NAME}（${BuildConfig.VERSION_CODE}）")
        waitFor("Copyright©", substring = true)
        // Drains earlier intents so the check below sees only those started by the feedback tap.
        startedIntents()
        tap("反馈问题")
        assertTrue(startedIntents().any { it.action == Intent.ACTION_VIEW && it.dataString == "https://feedback.example/issues" })
        tap("开源代码信息")
        waitFor("org.jsoup:jsoup", substring = true)
        // Rows 1 (Material icons), 8 (CommonMark), 9 (jsoup), 10 (the shared Apache-2.0 text) and the icons' NOTICE.
        listOf(
            "查看许可证" to 1 to "Apache License", "查看许可证" to 8 to "Atlassian", "查看许可证" to 9 to "The MIT License",
            "查看许可证" to 10 to "Apache License", "查看声明" to 0 to "material-icons-core",
        ).forEach { (button, marker) ->
            tap(button.first, button.second)
            // Each pair opens a dialog by button text and index, then waits for a marker inside
            // the licence or notice text.
            waitFor(marker, substring = true)
            tap("关闭")
            // Waiting until "关闭" is gone keeps the next tap from landing on the old dialog.
            gone("关闭")
        }
    }

    @Test
    fun helpSearchFindsAndOpensTheAppIconsArticle() {
        Onboarding.complete(compose)
        openSettings("使用帮助")
        waitFor("搜索教程")
        compose.onNodeWithText("搜索教程").performTextInput("桌面图标")
        // Typing the query must narrow the list to exactly one matching article.
        waitFor("找到 1 篇相关教程")
        tap("桌面图标为什么会变")
        waitFor("动态桌面图标会跟随主题", substring = true)
        // Opening the article replaces the search page, so its field disappears.
        gone("搜索教程")
    }

    @Test
    fun notificationSwitchesAreKeptAndPermissionsOpenTheSystem() {
        Onboarding.complete(compose)
        openSettings("通知设置")
        val before = repository.preferences.electricityNotifications
        tap("电费提醒")
        // Either direction counts as a change, since the starting value comes from stored
        // preferences.
        until { repository.preferences.electricityNotifications != before }
        back()
        tap("权限管理")
        tap("通知")
        compose.waitUntil(10_000) { shadowOf(compose.activity).lastRequestedPermission != null }
        // Tapping the notification row asks for POST_NOTIFICATIONS at runtime rather than opening
        // a screen.
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(compose.activity).lastRequestedPermission.requestedPermissions)
        startedIntents()
        tap("精确闹钟")
        // Exact alarms go through a settings screen, so the check looks for an intent with that
        // action.
        assertTrue(startedIntents().any { it.action == Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM })
        back()
        tap("电源策略")
        tap("电池优化")
        // The earlier drain left only intents started since the exact-alarm tap, so this matches
        // the battery-optimisation tap.
        assertTrue(startedIntents().any { it.action == Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS })
    }
}
