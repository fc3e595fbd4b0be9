/*
 * Each test completes onboarding, then works only through Compose semantics queries and repository
 * preferences. The helpers wait up to 10 s for text. tap scrolls to a node when it can before
 * clicking. tapInList scrolls the first scroll-to-node list. until idles the main looper on each
 * poll so preference writes land. back presses through the activity's back dispatcher.
 * TestHost.resetData restores the served data after each test.
 */
package cn.lorreza.lightxgbeta

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.semantics.SemanticsActions
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.lorreza.lightxgbeta.data.LightXGApplication
import cn.lorreza.lightxgbeta.domain.Course
import cn.lorreza.lightxgbeta.domain.Dorm
import cn.lorreza.lightxgbeta.domain.HomeModule
import cn.lorreza.lightxgbeta.domain.WeatherCardStyle
import cn.lorreza.lightxgbeta.ui.life
import cn.lorreza.lightxgbeta.update.AppPreferences
import java.time.DayOfWeek
import java.time.LocalDate
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The Now tab, quick setup, the Life tab, features, food, home layout, display, shortcut button. */
@RunWith(AndroidJUnit4::class)
@Config(sdk = [35])
class NowAndLifeTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    private val repository get() = (compose.activity.application as LightXGApplication).repository

    /**
     * substring is passed positionally to onAllNodesWithText.
     */
    private fun shows(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(10_000) { shows(text, substring) }

    /**
     * index picks one of several nodes with the same text, counted in query order.
     */
    private fun tap(text: String, index: Int = 0) {
        waitFor(text)
        val node = compose.onAllNodesWithText(text)[index]
        // A failed scroll is ignored, so nodes outside any scrollable container can still be
        // clicked.
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    /**
     * The first node offering a scroll-to-node action is taken as the page's list. tapInList and
     * the scroll-to-top steps depend on it.
     */
    private fun list() = compose.onAllNodes(hasScrollToNodeAction())[0]

    /** Scrolls the page's lazy list to [text] and taps its last node (a feature row, not its common tile). */
    private fun tapInList(text: String) {
        list().performScrollToNode(hasText(text))
        compose.onAllNodesWithText(text).onLast().performClick()
    }

    private fun until(condition: () -> Boolean) = compose.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    private fun toast(text: String) = until { ShadowToast.getTextOfLatestToast() == text }

    /**
     * Runs on the UI thread because the back dispatcher is called from there.
     */
    private fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    @After fun resetStubs() = TestHost.resetData()

    @Test
    fun nowTabShowsTodaysCourseWeatherAndElectricityAndPullRefreshFetchesAgain() {
        Onboarding.complete(compose)
        val today = LocalDate.now()
        // The semester starts on this week's Monday and is confirmed. The amap key is set so the
        // weather card fetches a place name.
        repository.update {
            it.copy(semester = today.with(DayOfWeek.MONDAY).toString(), semesterConfirmed = true, amapKey = "amap-stub-key-0001")
        }
        // Periods 1 to 12 place the course on today's weekday.
        repository.editCourses(listOf(Course(name = "高等数学", room = "教1-101", weekday = today.dayOfWeek.value, firstPeriod = 1, lastPeriod = 12)))
        repository.selectDorm(Dorm("100301", "1号楼-301"))
        waitFor("今日 1 门课", substring = true)
        // Depending on the clock, the course is either still listed or reported as finished, so
        // either text passes.
        assertTrue(shows("高等数学") || shows("共 1 门，已全部结束"))
        waitFor("¥56.30")
        assertTrue(shows("本月用电") && shows("信工点名") && shows("快捷 AI"))
        // The JSON path walks to the first room of the first floor, building and district and
        // raises its balance to 61.5.
        val data = JSONObject(TestHost.data("electricity"))
        data.getJSONArray("dists").getJSONObject(0).getJSONArray("aparts").getJSONObject(0).getJSONArray("floors")
            .getJSONObject(0).getJSONArray("rooms").getJSONObject(0).put("balance", 61.5)
        TestHost.setData("electricity", data.toString())
        // Swiping down from 30 % to 95 % of the root's height starts a pull refresh, which should
        // show ¥61.50 and the weather place.
        compose.onAllNodes(isRoot())[0].performTouchInput { swipeDown(startY = height * 0.3f, endY = height * 0.95f) }
        waitFor("¥61.50")
        waitFor("临安区", substring = true)
    }

    @Test
    fun quickSetupWalksTheChosenStepsAndKeepsWhatWasDone() {
        Onboarding.complete(compose)
        tap("完成快速设置")
        waitFor("你希望LightXG帮你做什么？")
        tap("设置界面主题")
        tap("设置生活服务")
        tap("开始设置")
        // The counter starts at 0 of 2 selected steps and reaches 1 after 下一步.
        waitFor("已完成0项，共2项（含跳过项）")
        tap("下一步")
        waitFor("已完成1项，共2项（含跳过项）")
        tap("完成")
        waitFor("快速设置已完成")
        val state = repository.preferences.quickSetup
        assertTrue(state.started && state.finished)
        // Both chosen steps, "display" and "life", are recorded as selected and as completed.
        assertEquals(setOf("display", "life"), state.selected)
        assertEquals(setOf("display", "life"), state.completed)
    }

    @Test
    fun quickSetupUpdatesStepSeesTheStartupCheckTurnedOnThere() {
        // The startup update check is turned off first, so the updates step has to turn it on. The
        // 完成 button becomes enabled only once that has happened.
        AppPreferences.setStartupUpdateCheckEnabled(compose.activity, false)
        Onboarding.complete(compose)
        tap("完成快速设置")
        tap("设置更新设定")
        tap("开始设置")
        tap("启动时检查更新")
        until { compose.onAllNodes(hasText("完成") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        tap("完成")
        waitFor("快速设置已完成")
    }

    @Test
    fun lifeTabOpensFeaturesRanksByUsePinsUpToThreeAndRemoves() {
        Onboarding.complete(compose)
        tap("生活")
        waitFor("功能管理")
        assertFalse(shows("淘宝身份码"))
        // Recorded activity starts are drained so the next one read comes from this tap.
        while (shadowOf(compose.activity).nextStartedActivity != null) Unit
        tap("信工点名")
        val started = shadowOf(compose.activity).nextStartedActivity
        // The attendance feature launches the asserted package with an applink URL.
        assertEquals("com.alibaba.android.rimet", started.`package`)
        assertTrue(started.dataString!!.startsWith("https://applink.dingtalk.com/"))
        tapInList("淘宝身份码")
        waitFor("取件业务链接")
        // The first text field on the edit page receives the custom link.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("taobao://m.taobao.com/code")
        tap("保存")
        until { repository.preferences.customLinks["taobao"] == "taobao://m.taobao.com/code" }
        back()
        waitFor("淘宝身份码")
        tapInList("淘宝身份码")
        assertEquals("taobao://m.taobao.com/code", shadowOf(compose.activity).nextStartedActivity.dataString)
        // Both taps on 淘宝身份码 are counted in usage, and the attendance tap once.
        until { repository.preferences.usage["taobao"] == 2 && repository.preferences.usage["attendance"] == 1 }
        // Unpinned, 淘宝身份码 now ranks among the common tiles at the top by its use.
        list().performScrollToIndex(0)
        waitFor("淘宝身份码")
        compose.onAllNodes(hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text))[0].performClick()
        tapInList("支付宝收款")
        tap("固定")
        // After 支付宝收款 is pinned, the pins list is exactly these three ids, in this order.
        until { repository.preferences.pins == listOf("study", "electricity", "receive") }
        tapInList("支付宝扫一扫")
        // Clicking the row's clickable child that has no text hides 支付宝扫一扫; the wait confirms
        // "scan" is in the hidden list.
        compose.onNode(hasParent(hasText("支付宝扫一扫")) and hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text))
            .performClick()
        until { "scan" in life(repository.preferences).hidden }
    }

    @Test
    fun featureManagementHidesFeaturesAndKeepsCustomAppLinksBehindDeveloperMode() {
        Onboarding.complete(compose)
        tap("生活")
        waitFor("功能管理")
        tapInList("管理展示")
        // The page lists 14 built-in features. Without developer mode it has no custom AppLink
        // section and no create button.
        waitFor("内置功能（14）")
        assertFalse(shows("自定义 AppLink", substring = true))
        assertTrue(compose.onAllNodes(hasContentDescription("新建 AppLink")).fetchSemanticsNodes().isEmpty())
        // The sixth hide button hides "pdd".
        tap("已添加 · 隐藏", index = 5)
        until { life(repository.preferences).hidden == listOf("pdd") }
        // Two taps before the list recomposes keep both.
        val hide = compose.onAllNodesWithText("已添加 · 隐藏").fetchSemanticsNodes().slice(1..2)
        // Both OnClick actions run in one UI-thread block, without recomposing between them. The
        // hidden list grows in click order after "pdd".
        compose.runOnUiThread { hide.forEach { it.config[SemanticsActions.OnClick].action!!() } }
        until { life(repository.preferences).hidden == listOf("pdd", "study", "electricity") }
        back()
        waitFor("管理展示")
        list().performScrollToIndex(0)
        waitFor("吃什么")
        assertFalse(shows("拼多多取件"))
        // Opening the feature editor page while developer mode is off shows the notice that custom
        // AppLink features are disabled.
        compose.runOnUiThread { repository.requestedPage = "feature-editor" }
        waitFor("自建 AppLink 功能已关闭", substring = true)
    }

    @Test
    fun foodPickerSaysWhenNothingMatchesAndDrawsFromTheCatalog() {
        Onboarding.complete(compose)
        tap("生活")
        tap("吃什么")
        waitFor("按口味与预算，随机抽店或抽菜")
        tap("午餐")
        tap("10元以内")
        tap("甜")
        // Lunch, under 10 yuan and sweet leave no shops and no dishes, so a draw only shows the
        // toast.
        waitFor("符合条件：0 家商家 · 0 道菜")
        tap("开始抽选")
        toast("没有符合条件的选项，试试放宽筛选")
        tap("不限口味")
        tap("不限预算")
        // Removing the taste and budget filters leaves matches again.
        until { !shows("符合条件：0 家商家", substring = true) }
        tap("开始抽选")
        // A drawn result shows either a per-person price or "价格未知".
        until { shows("人均约", substring = true) || shows("价格未知", substring = true) }
    }

    @Test
    fun homeLayoutEditsAreSavedAndShownOnTheNowTab() {
        Onboarding.complete(compose)
        tap("设置")
        tap("首页模块")
        tap("自定义首页")
        tap("编辑元素")
        waitFor("编辑元素")
        // The first 隐藏 button removes COURSES from the home modules.
        tap("隐藏")
        until { HomeModule.COURSES !in repository.preferences.homeModules }
        list().performScrollToNode(hasContentDescription("拖动排序 本月用电"))
        val handle = compose.onNode(hasContentDescription("拖动排序 本月用电")).fetchSemanticsNode()
        // Invokes the drag handle's "向前移动" custom action for 本月用电, which moves MONTHLY one place
        // earlier, just before ELECTRICITY.
        compose.runOnUiThread { handle.config[SemanticsActions.CustomActions].first { it.label == "向前移动" }.action() }
        val expected = listOf(HomeModule.WEATHER, HomeModule.LEARNING, HomeModule.MEAL, HomeModule.ATTENDANCE, HomeModule.STUDY,
            HomeModule.AI, HomeModule.FOOD, HomeModule.MONTHLY, HomeModule.ELECTRICITY)
        // The expected order no longer contains COURSES and has MONTHLY before ELECTRICITY.
        until { repository.preferences.homeModules == expected }
        back()
        // Two backs leave the element editor and then the settings pages.
        back()
        tap("当下")
        waitFor("本月用电")
        assertTrue(repository.preferences.customHomeEnabled)
        // Custom home is now enabled, and the hidden courses card no longer appears on the Now
        // tab.
        assertFalse(shows("今日课程"))
    }

    @Test
    fun displaySettingsAreKeptAndApplied() {
        Onboarding.complete(compose)
        tap("设置")
        tap("显示与界面")
        tap("深色")
        tap("传统样式")
        // The theme is stored as "dark" and the weather card style as CLASSIC.
        until { repository.preferences.theme == "dark" && repository.preferences.weatherCardStyle == WeatherCardStyle.CLASSIC }
        back()
        waitFor("深色")
    }

    @Test
    fun shortcutButtonRunsTheActionsSetInShortcutSettings() {
        Onboarding.complete(compose)
        tap("设置")
        tap("自定义快捷键")
        tap("吃什么")
        // With "food" set, a single click on ✦ opens the food picker.
        until { repository.preferences.singleAction == "food" }
        back()
        waitFor("✦")
        compose.onNodeWithText("✦").performTouchInput { click() }
        waitFor("按口味与预算，随机抽店或抽菜")
        back()
        waitFor("✦")
        // The double-click action cannot open its app here, so the failure toast is awaited.
        compose.onNodeWithText("✦").performTouchInput { doubleClick() }
        toast("未能打开学习通，请确认已安装且链接可用")
        // A long click opens the AI chat.
        compose.onNodeWithText("✦").performTouchInput { longClick() }
        waitFor("AI 对话")
        back()
        // Without developer mode a custom: action falls back to the default one.
        repository.update { it.copy(singleAction = "custom:x") }
        // Here the default action is "attendance".
        until { repository.preferences.singleAction == "attendance" }
        while (shadowOf(compose.activity).nextStartedActivity != null) Unit
        waitFor("✦")
        compose.onNodeWithText("✦").performTouchInput { click() }
        // The fallback action's click starts the same package that the attendance feature opened.
        until { shadowOf(compose.activity).nextStartedActivity?.`package` == "com.alibaba.android.rimet" }
    }
}
