/*
 * Drives MainActivity through the Compose test rule to check two things: the weather card's key
 * flow, and the launcher alias that ends up enabled for each icon setting. Repository work goes
 * through run, which launches a suspend block in the repository's own scope and pumps TestHost
 * until that job completes, so every assertion sees settled state. After each test, reset puts
 * back the default time zone and calls TestHost.resetData, so one test's clock or data changes
 * cannot leak into the next.
 */
package cn.lorreza.lightxgbeta

import android.content.ComponentName
import android.content.pm.PackageManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.lorreza.lightxgbeta.data.LightXGApplication
import java.time.LocalTime
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(AndroidJUnit4::class)
@Config(sdk = [35])
class WeatherTest {
    /**
     * The rule launches MainActivity for each test and gives access to both the semantics tree and
     * the live activity.
     */
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Captured when the test instance is built, before any test body runs, so reset can restore
     * whatever default a test switched to.
     */
    private val zone: TimeZone = TimeZone.getDefault()

    @After fun reset() {
        TimeZone.setDefault(zone)
        TestHost.resetData()
    }

    /**
     * A getter rather than a stored val, because compose.activity only exists once the rule has
     * launched the activity, which is after construction.
     */
    private val repository get() = (compose.activity.application as LightXGApplication).repository

    /**
     * The Job is discarded and the result is whatever pump returns; callers rely only on the block
     * having finished by the time run returns.
     */
    private fun run(block: suspend () -> Unit) = repository.scope.launch { block() }.let { job -> TestHost.pump { job.isCompleted } }

    /**
     * The key is typed in the card's settings screen and saved; a refresh then fills the weather,
     * and a wrong key must surface the service's error text with its code.
     */
    @Test
    fun keySavedFromTheWeatherCardShowsTheCitysWeatherAndAWrongKeyTheServicesError() {
        Onboarding.complete(compose)
        // The weather card is a module of the custom home.
        run { repository.update { it.copy(customHomeEnabled = true) }.join() }
        compose.tap("设置天气 Key")
        compose.waitFor("高德天气 Key")
        // The key field is taken to be the first node that accepts text, and replacement clears
        // any earlier content before writing.
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("amap-stub-key-0001")
        compose.tap("保存")
        // Saving is asynchronous, so the test polls the saved preferences for up to ten seconds
        // instead of reading them straight after the tap.
        compose.waitUntil(10_000) { repository.preferences.amapKey == "amap-stub-key-0001" }
        // No city code is typed here, yet after saving the preferences must hold exactly this one.
        assertEquals("330112", repository.preferences.cityCode)
        // School and electricity sync are switched off for this refresh, leaving the weather
        // result to check.
        run { repository.refresh(syncSchool = false, syncElectric = false) }
        assertEquals("临安区", repository.weather?.city)
        // Back leaves the key screen; the home card must then show a daily high, found by
        // substring because the text around it varies.
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("最高", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // The bad key is stored before the refresh within the same block, so the refresh already
        // uses it.
        run { repository.update { it.copy(amapKey = "amap-wrong-key") }.join(); repository.refresh(syncSchool = false, syncElectric = false) }
        compose.waitFor("天气查询失败，请检查 Key 和城市编码（10001）")
    }

    /**
     * The icon is switched by enabling one of three launcher activity aliases, and rain during the
     * day must select the rain alias.
     */
    @Test
    fun iconChoiceEnablesOneLauncherAliasAndRainBringsTheRainIcon() {
        Onboarding.complete(compose)
        val pm = compose.activity.packageManager
        // Asks the package manager for the enabled setting of the alias with this simple name
        // under the launcher package.
        fun state(alias: String) = pm.getComponentEnabledSetting(ComponentName("cn.lorreza.lightxgbeta", "cn.lorreza.lightxgbeta.launcher.$alias"))
        // The manifest enables DarkLauncher alone, so its default state counts as enabled.
        fun enabled() = listOf("DarkLauncher", "LightLauncher", "RainLauncher").filter {
            // && binds tighter than ||, so an alias counts when it is explicitly enabled, or when
            // it is DarkLauncher left in its default state.
            state(it) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED || it == "DarkLauncher" && state(it) == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
        }
        run { repository.update { it.copy(dynamicAppIcon = true, theme = "light") }.join() }
        repository.syncAppIcon()
        // The switch waits until the app has left the screen.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        // Advances the main looper's clock by ten seconds and runs every task that falls due, so a
        // delayed alias switch gets to run before the check.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
        // Exactly one alias may be on; a list holding two names would mean the old alias was never
        // turned off.
        assertEquals(listOf("LightLauncher"), enabled())
        // By day (the weather icon keeps the dark icon at night), rain in the weather brings the rain icon.
        WeatherHost.clockAt(LocalTime.of(12, 0))
        WeatherHost.rainOnly()
        run {
            repository.update { it.copy(weatherAppIcon = true, amapKey = "amap-stub-key-0001") }.join()
            repository.refresh(syncSchool = false, syncElectric = false)
        }
        // The activity is still in CREATED, so this second sync is not held back by the app being
        // on screen.
        repository.syncAppIcon()
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
        // The light theme is still set, so the weather setting must override it: rain by day wins
        // over the theme choice.
        assertEquals(listOf("RainLauncher"), enabled())
    }
}
