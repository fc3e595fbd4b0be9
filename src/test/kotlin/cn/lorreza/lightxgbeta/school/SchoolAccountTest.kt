/*
 * Tests school account management and the login rules behind it: adding, switching and removing
 * accounts, local timetable mode, refused logins, silent re-login, back-off after failed automatic
 * logins, and blocking after a rejected password. Each test waits in @Before for the repository to
 * load and resets TestHost data afterwards, because refuseLogin rewrites the served school data.
 * use installs exactly one account as active, and years makes one business query through
 * schoolAccess, which is the point where automatic login, back-off and blocking apply.
 */
package cn.lorreza.lightxgbeta.school

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.lorreza.lightxgbeta.TestHost
import cn.lorreza.lightxgbeta.TestHost.pump
import cn.lorreza.lightxgbeta.data.CampusApiException
import cn.lorreza.lightxgbeta.data.LightXGApplication
import cn.lorreza.lightxgbeta.data.SchoolLoginApi
import cn.lorreza.lightxgbeta.domain.Course
import cn.lorreza.lightxgbeta.domain.SchoolAccount
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** School accounts and the login rules they rest on, against the school stand-in. */
@RunWith(AndroidJUnit4::class)
@Config(sdk = [35])
class SchoolAccountTest {
    private val repo = ApplicationProvider.getApplicationContext<LightXGApplication>().repository

    /**
     * Later updates would otherwise race the initial load.
     */
    @Before fun loaded() = pump { repo.loaded }

    @After fun reset() = TestHost.resetData()

    /**
     * single() throws unless exactly one account is stored, so it also checks that a login
     * replaced the account instead of adding another.
     */
    private fun account() = repo.preferences.accounts.single()

    private fun use(account: SchoolAccount) = repo.update { it.copy(accounts = listOf(account), activeAccount = account.id) }.done()

    /** A school business query through the repository's SchoolAccess (the timetable's first call after its identity check). */
    private fun years() = repo.run { repo.schoolAccess.query { it.post("csm", "getYear", referrerPath = "/m/index/StudentCourseList/0") } }

    /** Gives the stand-in's account [userId] a login Code of its own (e.g. 401 locked, 503 maintenance). */
    private fun refuseLogin(userId: String, code: Int) {
        // Reads the served school JSON, sets loginCode on the matching account in place, and
        // writes the whole document back.
        val school = JSONObject(TestHost.data("school"))
        val accounts = school.getJSONArray("accounts")
        (0 until accounts.length()).map(accounts::getJSONObject).first { it.getString("userId") == userId }.put("loginCode", code)
        TestHost.setData("school", school.toString())
    }

    @Test
    fun accountsAreAddedSwitchedRemovedAndLeftForLocalMode() {
        // verify = false stores the account without contacting the school.
        repo.addAccount("2023010101", "Stub-pass-1", verify = false).done()
        val first = account()
        // These courses are saved under the first account, which is active at this point.
        repo.editCourses(listOf(Course(name = "数据结构", weekday = 1))).done()
        repo.addAccount("2023010103", "Stub-pass-3", verify = false).done()
        val second = repo.preferences.accounts.single { it.username == "2023010103" }
        // Adding an account makes it active, and its timetable starts empty.
        assertEquals(second.id, repo.preferences.activeAccount)
        assertEquals(emptyList<Course>(), repo.courses)
        repo.switchAccount(first.id).done()
        assertEquals(first.id, repo.preferences.activeAccount)
        // Switching back loads the first account's stored courses again.
        assertEquals(listOf("数据结构"), repo.courses.map { it.name })
        repo.setLocalTimetableMode(true).done()
        // Local mode sets activeAccount to the literal local.
        assertEquals("local", repo.preferences.activeAccount)
        // restoreAccount chooses which account becomes active again when local mode is left.
        repo.setLocalTimetableMode(false, restoreAccount = first.id).done()
        assertEquals(listOf("数据结构"), repo.courses.map { it.name })
        repo.removeAccount(first.id).done()
        // Removing the active account falls back to local, not to the remaining account.
        assertEquals("local", repo.preferences.activeAccount)
        assertEquals(listOf(second), repo.preferences.accounts)
        // The removed account's stored courses are deleted too.
        assertEquals(null, repo.store().read("courses", first.id))
    }

    @Test
    fun refusedLoginsSaveNothing() {
        // Verification is on by default here, so the wrong password is sent to the school and
        // refused.
        repo.addAccount("2023010101", "wrong-pass").done()
        assertEquals("学校未通过登录验证，请核对账号密码或完成学校要求的额外验证", ShadowToast.getTextOfLatestToast())
        // A refused login leaves no account saved.
        assertTrue(repo.preferences.accounts.isEmpty())
        refuseLogin("2023010103", 401)
        val locked = assertThrows(CampusApiException::class.java) { SchoolLoginApi.login("2023010103", "Stub-pass-3", "id") }
        // A 401 login Code counts as needing the user, with the same message prefix as a wrong
        // password.
        assertTrue(locked.requiresUserLogin && locked.message!!.startsWith("学校未通过登录验证"))
        // 2023010102 passes the password but the school asks for extra verification (getUser Result=false).
        val extra = assertThrows(CampusApiException::class.java) { SchoolLoginApi.login("2023010102", "Stub-pass-2", "id") }
        // A password that passes still needs the user when the school asks for extra verification,
        // and the message is a different one.
        assertTrue(extra.requiresUserLogin && extra.message!!.startsWith("学校要求补充登录验证"))
    }

    @Test
    fun aRedirectToTheLoginPageLogsInAgainByItself() {
        // Authenticated earlier, but the school no longer knows the session: it answers 302 → /login.
        use(SchoolAccount(username = "2023010101", password = "Stub-pass-1", authenticated = true, autoLoginEnabled = true))
        // The query succeeds because the redirect triggered an automatic login and a retry.
        assertEquals("[\"2025-2026\",\"2026-2027\"]", years().getOrThrow().toString())
        val renewed = account()
        // The account is saved again with a fresh authorization cookie and no block.
        assertTrue(renewed.authenticated && !renewed.loginBlocked && renewed.sessionCookies.contains("authorization"))
    }

    @Test
    fun failedAutomaticLoginsBackOffOneThenFiveMinutes() {
        // 503 marks the login service as temporarily down, which is retried later and not blocked.
        refuseLogin("2023010101", 503)
        use(SchoolAccount(username = "2023010101", password = "Stub-pass-1", autoLoginEnabled = true))
        assertEquals("学校登录服务暂时不可用，请稍后重试", years().exceptionOrNull()!!.message)
        assertEquals(1, account().loginFailures)
        // The first failure waits about a minute; the 5-second tolerance allows for test run time.
        assertEquals(60_000.0, (account().nextLoginAttemptAt - System.currentTimeMillis()).toDouble(), 5_000.0)
        // Within the wait no login is tried.
        assertEquals("自动登录暂时退避中，请稍后重试，已有本地数据仍可查看", years().exceptionOrNull()!!.message)
        // Moves the next attempt into the past so the following query logs in again.
        use(account().copy(nextLoginAttemptAt = System.currentTimeMillis() - 1))
        years()
        assertEquals(2, account().loginFailures)
        // The second failure raises the wait to about five minutes.
        assertEquals(300_000.0, (account().nextLoginAttemptAt - System.currentTimeMillis()).toDouble(), 5_000.0)
        // A service outage never blocks the account, however often it fails.
        assertFalse(account().loginBlocked)
    }

    @Test
    fun aBlockedAccountWaitsForAManualLogin() {
        // The password was changed at the school: the automatic login is refused and the account is blocked.
        use(SchoolAccount(username = "2023010101", password = "old-pass", autoLoginEnabled = true))
        // The old password is refused during an automatic login.
        assertTrue(years().exceptionOrNull()!!.message!!.startsWith("学校未通过登录验证"))
        val blocked = account()
        // Blocked accounts report canSync false, which stops further automatic logins.
        assertTrue(blocked.loginBlocked && !blocked.canSync)
        // While blocked, the query fails at once with a message asking for a manual login.
        assertEquals("学校需要手动重新验证，请在账号管理中登录", years().exceptionOrNull()!!.message)
        // That failed query leaves the stored account unchanged, failure count included.
        assertEquals(blocked, account())
        // A manual login with the new password replaces the same account.
        repo.addAccount("2023010101", "Stub-pass-1").done()
        // The manual login contacts the school and succeeds with the new password.
        assertEquals("学校身份已确认，账号加密保存在本机", ShadowToast.getTextOfLatestToast())
        // The same username keeps its id, so the account is updated in place, not added.
        assertEquals(blocked.id, account().id)
        assertEquals("Stub-pass-1", account().password)
    }
}
