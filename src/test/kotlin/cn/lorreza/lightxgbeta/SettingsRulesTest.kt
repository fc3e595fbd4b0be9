/*
 * Checks settings rules without a screen. It covers which preferences make DeveloperPolicy treat
 * the school account as ready, and that test-keys build tags make the environment unsafe. It also
 * checks that a non-admin asking to hide the watermark gets a refusal toast. The last test checks
 * that DiagnosticRedaction removes identities, passwords, tokens, names and cookie values from
 * logged bodies and headers while keeping other fields.
 */
package cn.lorreza.lightxgbeta

import android.os.Build
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.lorreza.lightxgbeta.data.DiagnosticRedaction
import cn.lorreza.lightxgbeta.data.LearningAccount
import cn.lorreza.lightxgbeta.data.LightXGApplication
import cn.lorreza.lightxgbeta.data.applyDeveloperWatermark
import cn.lorreza.lightxgbeta.data.security.DeveloperPolicy
import cn.lorreza.lightxgbeta.domain.Preferences
import cn.lorreza.lightxgbeta.domain.SchoolAccount
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(AndroidJUnit4::class)
@Config(sdk = [35])
class SettingsRulesTest {
    /**
     * An account with authenticated true, a non-empty identityDigest and loginBlocked left at its
     * default; its id "a" is what activeAccount names in the tests.
     */
    private val ready = SchoolAccount(id = "a", username = "2023010101", password = "p", authenticated = true, identityDigest = "d")

    @Test
    fun developerModeNeedsAnAuthenticatedUnblockedSchoolAccountWithIdentity() {
        assertTrue(DeveloperPolicy.schoolReady(Preferences(activeAccount = "a", accounts = listOf(ready))))
        // The same account with no activeAccount is not ready, so it must also be the active one.
        assertFalse(DeveloperPolicy.schoolReady(Preferences(accounts = listOf(ready))))
        // Each copy breaks exactly one condition, and any one of them alone makes schoolReady
        // false.
        listOf(ready.copy(authenticated = false), ready.copy(loginBlocked = true), ready.copy(identityDigest = "")).forEach {
            assertFalse(DeveloperPolicy.schoolReady(Preferences(activeAccount = "a", accounts = listOf(it))))
        }
    }

    @Test
    fun testKeysMakeTheEnvironmentUnsafe() {
        val tags = Build.TAGS
        try {
            // Build.TAGS is a static final field, so it is written by reflection; the finally
            // block restores it so that later tests in this JVM see the real tags.
            ReflectionHelpers.setStaticField(Build::class.java, "TAGS", "release-keys,test-keys")
            assertFalse(DeveloperPolicy.environmentSafe())
        } finally {
            ReflectionHelpers.setStaticField(Build::class.java, "TAGS", tags)
        }
    }

    @Test
    fun onlyTheAdminDigestsMayHideTheWatermark() {
        val learning = LearningAccount(username = "13800000001", password = "x", identity = "i", lastVerifiedAt = 1)
        // Neither this learning account nor the ready school account is an admin.
        assertFalse(DeveloperPolicy.admin(Preferences(activeAccount = "a", accounts = listOf(ready)), learning))
        val repository = ApplicationProvider.getApplicationContext<LightXGApplication>().repository
        val deadline = System.currentTimeMillis() + 20_000
        // Runs 50 ms of simulated looper time per step until the repository has loaded, giving up
        // after 20 s of wall time.
        while (!repository.loaded && System.currentTimeMillis() < deadline) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        runBlocking { repository.applyDeveloperWatermark(false) }
        // The toast is posted to the main looper and appears only once that queued work runs.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("非Admin", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun diagnosticsHideSecrets() {
        // A form body: the username and password values must vanish, while page survives as a JSON
        // field written either as a string or as a number.
        val request = DiagnosticRedaction.body("username=2023010101&password=Stub-pass-1&page=2", "application/x-www-form-urlencoded", false)
        assertFalse(request.contains("2023010101") || request.contains("Stub-pass-1"))
        assertTrue(request.contains("\"page\": \"2\"") || request.contains("\"page\": 2"))
        // A JSON response: the number inside msg, the token and the name all disappear, while code
        // stays as a number.
        val response = DiagnosticRedaction.body("""{"code":0,"msg":"学号 2023010101 不存在","data":{"token":"abc","name":"张三"}}""", "application/json", true)
        assertFalse(response.contains("2023010101") || response.contains("abc") || response.contains("张三"))
        assertTrue(response.contains("\"code\": 0"))
        // The cookie value is hidden, the result parses as a JSON object and Content-Type keeps
        // its value.
        val headers = DiagnosticRedaction.headers(mapOf("Set-Cookie" to listOf("JSESSIONID=s3cr3t"), "Content-Type" to listOf("application/json")))
        assertFalse(headers.contains("s3cr3t"))
        assertEquals("application/json", JSONObject(headers).getString("Content-Type"))
    }
}
