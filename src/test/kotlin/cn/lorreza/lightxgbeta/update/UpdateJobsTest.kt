/*
 * Runs the update flows a user reaches from MainActivity: checking from the settings page,
 * downloading inside the app, choosing browser download and a source, reminding later or ignoring
 * a version, showing an announcement after onboarding, and copying share links. Update dialogs are
 * classic AlertDialogs found through Robolectric's shadows, while the pages are Compose nodes. The
 * waits therefore switch between the Compose tree and turning the main looper. AppUpdateUi and
 * AnnouncementStore keep state for the whole JVM, so their fields are reset by reflection before a
 * test, and release data is restored after it.
 */
package cn.lorreza.lightxgbeta.update

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import cn.lorreza.lightxgbeta.MainActivity
import cn.lorreza.lightxgbeta.Onboarding
import cn.lorreza.lightxgbeta.R
import cn.lorreza.lightxgbeta.TestHost
import cn.lorreza.lightxgbeta.data.LightXGApplication
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.ApkFile

@RunWith(AndroidJUnit4::class)
@Config(sdk = [35])
class UpdateJobsTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val repository get() = (compose.activity.application as LightXGApplication).repository

    @After fun reset() = TestHost.resetData()

    // A fresh process has no update check running; an earlier test's activity may have left one unfinished.
    @Before fun freshProcess() = AppUpdateUi::class.java.getDeclaredField("checking").apply { isAccessible = true }.setBoolean(AppUpdateUi, false)

    private fun waitFor(text: String, timeout: Long = 20_000) =
        compose.waitUntil(timeout) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    // The app's own coroutines and dialogs run through the main looper, which compose.waitUntil alone doesn't turn.
    private fun until(timeout: Long = 20_000, condition: () -> Boolean) =
        compose.waitUntil(timeout) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); condition() }

    private fun open(route: String, text: String) {
        // Setting requestedPage navigates to the route, and waitFor confirms the page by a text it
        // shows.
        compose.runOnUiThread { repository.requestedPage = route }
        waitFor(text)
    }

    /** Checks from the update page as a user does; on mobile data the speed-test question is answered "仅检查更新". */
    private fun checkForUpdate(): AlertDialog {
        compose.onNodeWithText("检查更新").performScrollTo().performClick()
        var dialog: AlertDialog? = null
        until {
            // On each poll, the mobile-data question is answered if it is showing. The poll then
            // looks for the dialog that has a version-name view, and only that dialog ends the
            // wait.
            val latest = ShadowAlertDialog.getLatestAlertDialog()
            if (latest?.isShowing == true && latest.getButton(AlertDialog.BUTTON_NEGATIVE)?.text == "仅检查更新") {
                latest.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
            }
            dialog = latest?.takeIf { it.isShowing && it.findViewById<TextView>(R.id.updateVersionName) != null }
            dialog != null
        }
        // until returns only once dialog is set and fails on timeout, so the non-null assertion
        // holds here.
        return dialog!!
    }

    @Test
    fun checkShowsTheUpdateAndTheInAppDownloadHandsTheVerifiedPackageToTheInstaller() {
        Onboarding.complete(compose)
        // Allows package installs, so the flow can reach the installer intent.
        shadowOf(compose.activity.packageManager).setCanRequestPackageInstalls(true)
        open("settings:updates", "检查更新")
        val dialog = checkForUpdate()
        assertTrue(dialog.findViewById<TextView>(R.id.updateVersionName).text.contains("0.4.1-OpenBeta"))
        assertTrue(dialog.findViewById<TextView>(R.id.updateChangelog).text.contains("课表冲突提示更清楚"))
        // Once cleared, any new toast can only come from the download, and the check below expects
        // none.
        ShadowToast.reset()
        dialog.findViewById<TextView>(R.id.updateNowButton).performClick()
        var install: Intent? = null
        // Confirms the mobile-data continue prompt if it appears, and stops at the first of an
        // installer intent or a toast.
        until {
            val latest = ShadowAlertDialog.getLatestAlertDialog()
            val confirm = latest?.takeIf { it.isShowing }?.getButton(AlertDialog.BUTTON_POSITIVE)
            if (confirm?.text == compose.activity.getString(R.string.update_mobile_data_continue)) confirm.performClick()
            install = shadowOf(compose.activity).nextStartedActivity
            install != null || ShadowToast.getTextOfLatestToast() != null
        }
        assertEquals(null, ShadowToast.getTextOfLatestToast())
        // The progress dialog must have been shown during the download.
        assertTrue(ShadowDialog.getShownDialogs().any { it.findViewById<TextView>(R.id.updateProgressTitle) != null })
        assertEquals(Intent.ACTION_VIEW, install!!.action)
        assertEquals("application/vnd.android.package-archive", install!!.type)
        // The content handed to the installer must match, byte for byte, what ApkFile.build makes
        // for version code 38, so the installer gets the file that was verified.
        assertTrue(compose.activity.contentResolver.openInputStream(install!!.data!!)!!.use { it.readBytes() }.contentEquals(ApkFile.build("cn.lorreza.lightxgbeta", 38, "0.4.1-OpenBeta")))
    }

    @Test
    fun browserModeSourceRemindAndIgnoreAreKept() {
        Onboarding.complete(compose)
        open("settings:updates", "检查更新")
        compose.onNodeWithText("浏览器下载").performScrollTo().performClick()
        compose.onNodeWithText("Gitee").performScrollTo().performClick()
        // After choosing browser download, the stored mode reads 1.
        assertEquals(1, AppPreferences.getUpdateDownloadMode(compose.activity))
        assertEquals(UpdateSourceMode.GITEE, AppPreferences.getUpdateSourceMode(compose.activity))
        // A lambda, so each call rereads the preference after the button before it.
        val ignored = { AppPreferences.prefs(compose.activity).getInt("ignored_update_version_code", 0) }
        checkForUpdate().apply { findViewById<TextView>(R.id.remindNextStartupButton).performClick() }
        // Remind-at-next-start leaves the ignored version unset, at 0.
        assertEquals(0, ignored())
        checkForUpdate().apply { findViewById<TextView>(R.id.ignoreThisUpdateButton).performClick() }
        // Ignoring stores the offered version code.
        assertEquals(38, ignored())
        // Even after ignore, a manual check still offers the update, and in browser mode updating
        // opens the release page instead of downloading.
        checkForUpdate().apply { findViewById<TextView>(R.id.updateNowButton).performClick() }
        val page = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals("https://gitee.com/sample-dev/LightXG/releases/tag/V0.4.1", page.dataString)
    }

    @Test
    fun announcementShowsAfterOnboardingWithItsButtonsAndIsMarkedRead() {
        // A fresh process has fetched no announcement yet and holds no update dialog of an earlier test's activity.
        AnnouncementStore::class.java.getDeclaredField("lastLaunch").apply { isAccessible = true }.set(AnnouncementStore, null)
        (AppUpdateUi::class.java.getDeclaredField("dialogs").apply { isAccessible = true }.get(AppUpdateUi) as MutableSet<*>).clear()
        Onboarding.complete(compose)
        until { compose.onAllNodesWithText("寒假安排提醒").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("查看更新").assertExists()
        compose.onNodeWithText("我知道了").performClick()
        // Dismissing adds the announcement's id to the store's read set.
        until { "winter-2026" in AnnouncementStore.state.value.read }
        waitFor("今日课程")
        // Once the announcement is read, it must no longer appear on the main screen.
        assertTrue(compose.onAllNodesWithText("寒假安排提醒").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun shareAppCopiesTheLatestReleaseLinks() {
        Onboarding.complete(compose)
        open("settings:about", "分享App")
        ShadowToast.reset()
        compose.onNodeWithText("分享App").performScrollTo().performClick()
        // Waits for any toast, then checks that it is the copy confirmation and not a failure.
        until { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("分享信息已经复制到剪贴板中", ShadowToast.getTextOfLatestToast())
        val text = compose.activity.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        // The copied text is passed as the assertion message, so a failure shows what was copied.
        assertTrue(text, text.contains("https://github.com/") && text.contains("https://gitee.com/") && text.contains("0.4.1-OpenBeta"))
    }
}
