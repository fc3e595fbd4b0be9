/*
 * Runs onboarding under Robolectric on SDK 35 through Onboarding.complete, with dismissWelcome set
 * to false. It then waits up to 10 s for the welcome text to appear. Finally it reads the stored
 * preferences and checks that onboarding ended at step 6 and that disclaimer version 1 was
 * accepted.
 */
package cn.lorreza.lightxgbeta

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.lorreza.lightxgbeta.data.LightXGApplication
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(sdk = [35])
class OnboardingTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun userGoesThroughOnboardingToTheNowTab() {
        Onboarding.complete(compose, dismissWelcome = false)
        // waitUntil throws once 10 000 ms pass without a matching node, which fails the test.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("欢迎来到 LightXG").fetchSemanticsNodes().isNotEmpty() }
        val preferences = (compose.activity.application as LightXGApplication).repository.preferences
        assertEquals(6, preferences.onboardingStep)
        assertEquals(1, preferences.appDisclaimerVersion)
    }
}
