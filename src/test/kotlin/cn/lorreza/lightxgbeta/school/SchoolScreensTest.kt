/*
 * Drives MainActivity through the Compose test rule under Robolectric: each test finishes
 * onboarding or waits for the repository to load, then taps labels, types text, and checks toasts,
 * started intents and what the repository stored. Screen waits go through compose.waitFor and tap.
 * Work that resumes on the main looper is awaited with TestHost.pump, so each step needs the
 * matching wait before its result is read. The repository is read from the live activity's
 * application every time, so it is the same instance the screens use. Only the storage test builds
 * a second CampusRepository and puts it into the activity's content.
 */
package cn.lorreza.lightxgbeta.school

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.lorreza.lightxgbeta.MainActivity
import cn.lorreza.lightxgbeta.tap
import cn.lorreza.lightxgbeta.waitFor
import cn.lorreza.lightxgbeta.Onboarding
import cn.lorreza.lightxgbeta.TestHost.pump
import cn.lorreza.lightxgbeta.data.CampusRepository
import cn.lorreza.lightxgbeta.data.CourseJson
import cn.lorreza.lightxgbeta.data.LightXGApplication
import cn.lorreza.lightxgbeta.domain.Course
import cn.lorreza.lightxgbeta.ui.CampusApp
import java.io.ByteArrayInputStream
import java.io.File
import java.security.KeyStore
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The school jobs as a user runs them from MainActivity: onboarding's school step, storage errors, exit, school pages, timetable import. */
@RunWith(AndroidJUnit4::class)
@Config(sdk = [35])
class SchoolScreensTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    /**
     * This is a getter, evaluated on each use, because the activity and its application exist only
     * after the rule has launched MainActivity.
     */
    private val repo get() = (compose.activity.application as LightXGApplication).repository

    /** Taps a tab or a dialog button, which sit outside any scrolling parent. */
    private fun tab(label: String) {
        compose.waitFor(label)
        // When several nodes share the label, index 0 takes the first one, which onNodeWithText
        // would reject as ambiguous.
        compose.onAllNodesWithText(label)[0].performClick()
    }

    // The repository resumes on the main looper after its IO work: pump it while waiting.
    private fun toast(text: String) = pump { ShadowToast.getTextOfLatestToast() == text }

    /**
     * Runs on the UI thread through the dispatcher, so callbacks registered there handle it as
     * they would a real back press.
     */
    private fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun theSchoolStepLogsInWithTheRightPasswordOnly() {
        // The lambda runs on onboarding's school step: the wrong password must leave nothing
        // saved, and only the second entry is accepted.
        Onboarding.complete(compose) {
            compose.onNodeWithText("账号").performTextInput("2023010101")
            compose.onNodeWithText("密码").performTextInput("wrong-pass")
            compose.tap("保存并继续")
            toast("学校未通过登录验证，请核对账号密码或完成学校要求的额外验证")
            compose.waitFor("尚未保存账号")
            compose.onNodeWithText("密码").performTextInput("Stub-pass-1")
            compose.tap("保存并继续")
            toast("学校身份已确认，账号加密保存在本机")
            compose.waitFor("账号已保存，可以继续")
        }
        // single() also fails if the rejected attempt had stored an account, so this checks that
        // exactly one was saved and that it became the active one.
        val account = repo.preferences.accounts.single()
        assertEquals("2023010101", account.username)
        assertEquals(account.id, repo.preferences.activeAccount)
    }

    @Test
    fun aLostKeyKeepsTheDataAndShowsTheStorageError() {
        // Lets the app's own repository finish its first load before the key is removed.
        pump { repo.loaded }
        val app = compose.activity.application as LightXGApplication
        // The test depends on this alias being the one that guards the local data; with any other
        // alias nothing would be lost and the error screen would not appear.
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry("lightxg.local_data.aes_gcm.v1")
        // The next start builds its repository the way LightXGApplication does, and finds the key gone.
        val next = CampusRepository(app)
        pump { next.loaded }
        // The database file must still exist: losing the key must not delete the data.
        assertTrue(File(app.noBackupFilesDir, "campus.db").exists())
        // Shows CampusApp on the new repository, so the screen reflects next's error state rather
        // than the first repository's.
        compose.runOnUiThread { compose.activity.setContent { CampusApp(next) } }
        compose.waitFor("本地加密数据需要处理")
        // The error text is read from the repository, so the test does not fix its wording.
        compose.waitFor(next.storageError)
        compose.tap("保留数据，稍后处理")
        // Keeping the data must close the dialog; the wait ends when no node with its title
        // remains, within 10 seconds.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("本地加密数据需要处理").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun theWelcomeDialogClosesAndTwoBacksLeave() {
        // Leaves the welcome dialog open so the test closes it with its own button.
        Onboarding.complete(compose, dismissWelcome = false)
        compose.tap("好的，去逛逛")
        pump { !repo.preferences.welcomeExplorePending }
        back()
        toast("再次返回退出")
        // The first back press only warns; the activity may finish only after a second one.
        assertFalse(compose.activity.isFinishing)
        back()
        assertTrue(compose.activity.isFinishing)
    }

    @Test
    fun changePasswordAndTheSchoolPageOpenTheBrowser() {
        Onboarding.complete(compose)
        tab("设置")
        compose.tap("账号管理")
        compose.waitFor("前往数字信工的密码修改页面，按学校页面提示修改密码。")
        // hasClickAction picks the button out of the nodes with this text, and the scroll brings
        // it on screen before the click.
        compose.onNode(hasText("修改密码") and hasClickAction()).performScrollTo().performClick()
        // Robolectric records started activities instead of launching them, and
        // nextStartedActivity takes the intent the button fired.
        val password = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, password.action)
        assertEquals("http://203.0.113.10:1004/login", password.dataString)
        back()
        tab("学业")
        compose.tap("考试成绩")
        compose.tap("打开学校原页")
        val grades = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, grades.action)
        assertEquals("http://203.0.113.10:1004/ams/m/index/MyGrade", grades.dataString)
    }

    /** Answers the system file picker that 导入 JSON opened with a file holding [text]. */
    private fun pick(name: String, text: String) {
        // The import button must start an ACTION_OPEN_DOCUMENT request for a result, which is
        // taken from Robolectric's queue.
        compose.tap("导入 JSON")
        val activity = shadowOf(compose.activity)
        val request = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        val uri = Uri.parse("content://picker/$name")
        // The content URI is registered with the shadow resolver, so the app's read of the picked
        // document returns text.
        shadowOf(compose.activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(text.toByteArray()))
        // Delivers RESULT_OK with the URI as the system picker would, on the UI thread where
        // result callbacks run.
        compose.runOnUiThread { activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri)) }
    }

    @Test
    fun aPickedCourseFileIsListedShownAndEdited() {
        Onboarding.complete(compose)
        tab("学业")
        // A free-text file is refused first, and the toast says the old timetable was kept.
        pick("notes.txt", "第一周：数据结构 周一 1-2节")
        toast("课表格式不正确或保存失败，原课表已保留")
        // The weekday is today's, taken from java.time where Monday is 1, so the course also
        // appears in the week's list.
        val course = Course(name = "编译原理", teacher = "李慧", room = "文一楼201", weekday = LocalDate.now().dayOfWeek.value, firstPeriod = 3, lastPeriod = 4)
        pick("courses.json", CourseJson.encode(listOf(course)))
        toast("课表已导入")
        // The week's list comes first, then the editing list.
        compose.tap("编译原理")
        compose.waitFor("上课前 15 分钟提醒（需开启上课提醒）")
        tab("关闭")
        // The second match is the editing list's entry; it sits lower on the page, hence the
        // scroll.
        compose.onAllNodesWithText("编译原理")[1].performScrollTo().performClick()
        compose.waitFor("编辑课程")
        compose.onNodeWithText("文一楼201").performTextClearance()
        // After the field is cleared its text is gone, so it is found by its label for the new
        // input.
        compose.onNodeWithText("教室").performTextInput("理二楼105")
        tab("保存")
        pump { repo.courses.singleOrNull()?.room == "理二楼105" }
        // Reads the persisted courses table, so the edit is checked as stored and not only as
        // shown.
        assertEquals(listOf(course.copy(room = "理二楼105")), repo.store().read("courses", repo.courseScope())?.let(CourseJson::decode))
    }
}
