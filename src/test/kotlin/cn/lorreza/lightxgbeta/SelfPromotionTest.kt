/*
 * Tests how selfPromotionState in preferences follows the packages that the Robolectric package
 * manager reports as installed. install registers bare package entries before onboarding runs. The
 * first test pushes the main looper and the Compose clock forward until the prompt shows. It then
 * taps the dismiss button and expects "dismissed" with the prompt gone. The second test installs
 * one more package and expects "ineligible" instead.
 */
package cn.lorreza.lightxgbeta

import android.content.pm.PackageInfo
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.lorreza.lightxgbeta.data.LightXGApplication
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(sdk = [35])
class SelfPromotionTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    private val repository get() = (compose.activity.application as LightXGApplication).repository

    /**
     * Each name becomes a PackageInfo with only packageName set, added to the application's shadow
     * package manager.
     */
    private fun install(vararg names: String) {
        val manager = shadowOf(ApplicationProvider.getApplicationContext<LightXGApplication>().packageManager)
        names.forEach { manager.installPackage(PackageInfo().apply { packageName = it }) }
    }

    @Test
    fun promptShowsAfterFiveIdleSecondsOnceAndKeepsTheChoice() {
        install("com.Sunborn.SnqxExilium")
        Onboarding.complete(compose)
        compose.waitUntil(10_000) { repository.preferences.selfPromotionState == "pending" }
        // Each poll advances both clocks by one second: idleFor runs looper tasks due within that
        // second, and advanceTimeBy moves Compose's own clock. A delay on either side therefore
        // runs out as polls accumulate simulated seconds within the 20 s wall-time limit.
        compose.waitUntil(20_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            compose.mainClock.advanceTimeBy(1_000)
            compose.onAllNodesWithText("试试 ELMOSpace").fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithText("算了").performClick()
        compose.waitUntil(10_000) { repository.preferences.selfPromotionState == "dismissed" }
        // After dismissal no node may still carry the prompt text.
        compose.onAllNodesWithText("试试 ELMOSpace").fetchSemanticsNodes().let { assertEquals(0, it.size) }
    }

    @Test
    fun promptIsNotOfferedWhenTheCommunityAppIsInstalled() {
        install("com.Sunborn.SnqxExilium", "com.lorreza.elmospace")
        Onboarding.complete(compose)
        compose.waitUntil(10_000) { repository.preferences.selfPromotionState == "ineligible" }
    }
}
