package cn.lorreza.lightxgbeta

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.rules.ActivityScenarioRule

/**
 * Takes a fresh install through onboarding the way a user does, from the first screen of
 * `createAndroidComposeRule<MainActivity>()` to the Now tab: 继续 → the disclaimer, scrolled to its bottom → 同意 → 继续;
 * school step: 继续 without an account (local mode); learning step: 稍后在账号管理中登录 → 确认跳过; permissions: 继续;
 * dorm: 继续 → 跳过; 完成. With [dismissWelcome] the welcome dialog that follows is closed with 好的，去逛逛.
 * [atSchoolStep] runs on the school step (e.g. to log in there) before it moves on.
 */
object Onboarding {
    fun complete(
        compose: AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>,
        dismissWelcome: Boolean = true,
        atSchoolStep: () -> Unit = {},
    ) {
        fun waitFor(text: String, timeout: Long = 30_000) =
            compose.waitUntil(timeout) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        fun tap(text: String) {
            waitFor(text)
            compose.onNodeWithText(text).performScrollTo().performClick()
        }
        waitFor("继续", 30_000)
        tap("继续")
        waitFor("有疑问？提功能建议 / 上报 bug")
        compose.onNodeWithText("有疑问？提功能建议 / 上报 bug").performScrollTo()
        val agree: SemanticsMatcher = hasText("同意") and isEnabled()
        compose.waitUntil(30_000) { compose.onAllNodes(agree, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("同意").performClick()
        compose.waitUntil(30_000) { compose.onAllNodesWithText("使用须知").fetchSemanticsNodes().isEmpty() }
        tap("继续")
        waitFor("连接数字信工")
        atSchoolStep()
        tap("继续")
        tap("稍后在账号管理中登录")
        tap("确认跳过")
        waitFor("由你决定权限")
        tap("继续")
        waitFor("你的寝室")
        tap("继续")
        tap("跳过")
        waitFor("准备好了")
        tap("完成")
        waitFor("今日课程", 30_000)
        if (dismissWelcome) {
            tap("好的，去逛逛")
            compose.waitUntil(30_000) { compose.onAllNodesWithText("欢迎来到 LightXG").fetchSemanticsNodes().isEmpty() }
        }
    }
}
