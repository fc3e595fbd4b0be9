/*
 * Checks under Robolectric that a fresh launch of MainActivity starts onboarding. It waits up to
 * 20 s for the first 继续 button, taps it, and then waits up to 10 s for the disclaimer's first
 * section heading.
 */
package cn.lorreza.lightxgbeta

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(sdk = [35])
class AppStartTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun freshInstallOpensOnboardingAtTheDisclaimer() {
        // Querying every node with fetchSemanticsNodes returns an empty list instead of failing,
        // so the condition can be polled before the button exists.
        compose.waitUntil(20_000) { compose.onAllNodesWithText("继续").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("继续").performScrollTo().performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("1. 软件性质与使用范围").fetchSemanticsNodes().isNotEmpty() }
    }
}
