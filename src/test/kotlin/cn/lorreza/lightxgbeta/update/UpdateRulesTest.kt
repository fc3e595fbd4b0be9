/*
 * Calls the update classes directly with the application context. The tests cover parsing a
 * release into version, checksum, changelog and policy for each source, and refusing a package
 * whose checksum differs. They also cover refusing drafts and prereleases, limiting startup checks
 * by onboarding step and a daily count, and showing announcements by time window and read state.
 * Release bodies are edited through TestHost, followed by ReleaseMetadata.invalidate() so the next
 * read parses the change, and reset() restores them after each test. AppUpdateUi keeps state for
 * the whole JVM, so tests set its private fields by reflection and wait for a started check to
 * end.
 */
package cn.lorreza.lightxgbeta.update

import android.app.Activity
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.lorreza.lightxgbeta.TestHost
import java.security.MessageDigest
import java.time.Duration
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.ApkFile

@RunWith(AndroidJUnit4::class)
@Config(sdk = [35])
class UpdateRulesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val policy = """{"schemaVersion":1,"revision":1,"packageName":"cn.lorreza.lightxgbeta","minimumVersionCode":38,"reason":"旧版无法登录"}"""

    @After fun reset() = TestHost.resetData()

    private fun releases(edit: JSONObject.() -> Unit) {
        TestHost.setData("releases", JSONObject(TestHost.data("releases")).apply(edit).toString())
        ReleaseMetadata.invalidate()
    }

    @Test
    fun releaseBodyGivesVersionChecksumChangelogAndPolicy() {
        releases { put("policy", JSONObject(policy)) }
        // The expected checksum is the SHA-256 of the bytes ApkFile.build returns, written as
        // lowercase hex with two digits per byte.
        val apk = MessageDigest.getInstance("SHA-256").digest(ApkFile.build("cn.lorreza.lightxgbeta", 38, "0.4.1-OpenBeta"))
            .joinToString("") { "%02x".format(it) }
        // Every UpdateNode must give the same parsed release.
        UpdateNode.entries.forEach { node ->
            val info = AppUpdateManager.readRelease(context, node)
            assertEquals(38, info.versionCode)
            assertEquals(apk, info.sha256)
            // The changelog must begin at its first entry and must not contain a passage that the
            // release body also carries.
            assertTrue(info.changelog, info.changelog.startsWith("- 课表冲突提示更清楚") && !info.changelog.contains("开发者留信"))
            assertEquals(UpdatePolicy(1, 38, "旧版无法登录"), info.policy)
        }
        // A marker that asks for a version above the release carrying it is flagged, not read as "no policy".
        releases { put("policy", JSONObject(policy).put("minimumVersionCode", 39)) }
        val invalid = AppUpdateManager.readRelease(context, UpdateNode.GITHUB)
        assertTrue(invalid.policy == null && invalid.policyInvalid)
    }

    @Test
    fun packageWhoseChecksumDiffersIsRefused() {
        // The release is kept but its expected checksum is replaced, so the downloaded bytes can
        // no longer match it.
        val info = AppUpdateManager.readRelease(context, UpdateNode.GITHUB).copy(sha256 = "0".repeat(64))
        // The progress callback is ignored here.
        val result = AppUpdateManager.downloadAndVerify(context, info) { _, _ -> }
        assertEquals(AppUpdateManager.DownloadResult.Failure("安装包校验失败，请稍后重试"), result)
    }

    @Test
    fun draftOrPrereleaseIsRefused() {
        releases { getJSONObject("latest").put("draft", true) }
        // A draft makes readRelease throw; the test compares only the message, not the exception
        // type.
        assertEquals("此更新源暂无正式发布的版本", runCatching { AppUpdateManager.readRelease(context, UpdateNode.GITHUB) }.exceptionOrNull()?.message)
        releases { getJSONObject("latest").put("draft", false).put("prerelease", true) }
        // A prerelease is refused in the same way, here checked on the other source.
        assertEquals("此更新源暂无正式发布的版本", runCatching { AppUpdateManager.readRelease(context, UpdateNode.GITEE) }.exceptionOrNull()?.message)
    }

    @Test
    fun startupCheckRunsOnlyPastOnboardingAndWithinTheDailyCount() {
        // Each test shares the JVM's AppUpdateUi; a fresh process starts with no startup check done.
        AppUpdateUi::class.java.getDeclaredField("startupChecked").apply { isAccessible = true }.setBoolean(AppUpdateUi, false)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val prefs = AppPreferences.prefs(context)
        fun count() = prefs.getInt("startup_update_check_count", 0)
        // With onboarding step 5, no check runs and the count stays 0, while step 6 further down
        // is counted.
        runBlocking { AppUpdateManager.checkStartup(activity, cn.lorreza.lightxgbeta.domain.Preferences(onboardingStep = 5)) }
        assertEquals(0, count())
        // Records that one check already ran today.
        prefs.edit().putString("startup_update_check_day", LocalDate.now().toString()).putInt("startup_update_check_count", 1).commit()
        AppUpdateUi.maybeCheckOnStartup(activity)
        // The count stays at 1, so the startup path ran no further check today.
        assertEquals(1, count())
        // Cleared again so the next call is not skipped as already done in this process.
        AppUpdateUi::class.java.getDeclaredField("startupChecked").apply { isAccessible = true }.setBoolean(AppUpdateUi, false)
        // Raising the daily limit to 2 allows one more check today, which brings the count to 2.
        AppPreferences.setStartupUpdateChecksPerDay(context, 2)
        runBlocking { AppUpdateManager.checkStartup(activity, cn.lorreza.lightxgbeta.domain.Preferences(onboardingStep = 6)) }
        assertEquals(2, count())
        // The started check ends before the next test shares AppUpdateUi.
        val checking = AppUpdateUi::class.java.getDeclaredField("checking").apply { isAccessible = true }
        val deadline = System.currentTimeMillis() + 20_000
        // Turns the main looper in 50 ms steps until the flag clears, for at most 20 seconds.
        while (checking.getBoolean(AppUpdateUi) && System.currentTimeMillis() < deadline) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    @Test
    fun announcementShowsOnlyWithinItsTimeAndUntilRead() = runBlocking {
        AnnouncementStore.initialize(context)
        // Each launch check is given a new number taken from System.nanoTime().
        AnnouncementStore.checkForLaunch(context, System.nanoTime().toInt())
        val now = System.currentTimeMillis()
        // pending(now) returns the notice only while now falls within its time window and the
        // notice is unread.
        val notice = AnnouncementStore.state.value.pending(now)
        assertEquals("winter-2026", notice?.id)
        assertEquals(listOf("open_page", "dismiss"), notice!!.buttons.map { it.action })
        AnnouncementStore.acknowledge(context, "winter-2026")
        assertNull(AnnouncementStore.state.value.pending(now))
        releases {
            // A new id and revision whose window lies ahead replaces the notice, but it is not
            // pending yet.
            getJSONObject("announcement").put("id", "spring-2027").put("revision", 4)
                .put("startAt", "2027-03-01T00:00:00+08:00").put("endAt", "2027-04-01T00:00:00+08:00")
        }
        AnnouncementStore.checkForLaunch(context, System.nanoTime().toInt())
        assertEquals("spring-2027", AnnouncementStore.state.value.notice?.id)
        assertNull(AnnouncementStore.state.value.pending(now))
    }
}
