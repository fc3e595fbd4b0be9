/*
 * Checks that setting the repository's requestedPage to a route string opens the matching page,
 * for each bottom tab and route in a fixed table. Each route is set on the UI thread. The test
 * then waits up to 10 s for that page's title while no not-found text shows. A failure is
 * collected rather than stopping the loop, and the screen's text is printed for it. One assertion
 * at the end lists every route that failed.
 */
package cn.lorreza.lightxgbeta

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.lorreza.lightxgbeta.data.LightXGApplication
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Issue 5: each tab and each route opens its page through the app's own page requests (as an `open_page` does). */
@RunWith(AndroidJUnit4::class)
@Config(sdk = [35])
class RoutesTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    /**
     * substring = true lets a title match inside a longer text, so "学习通待办" is also found on the
     * page titled "学习通待办 · 历史记录".
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Walks each root's semantics tree one level at a time: generateSequence yields the next
     * level's children and stops when a level is empty, because ifEmpty returns null. Every Text
     * value found is joined with "|" and cut to 300 characters for the failure log.
     */
    private fun screen() = compose.onAllNodes(isRoot()).fetchSemanticsNodes()
        .flatMap { root -> generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten() }
        .flatMap { it.config.getOrElse(SemanticsProperties.Text) { emptyList() } }.joinToString("|").take(300)

    @Test
    fun eachTabAndRouteOpensItsPage() {
        Onboarding.complete(compose)
        val repository = (compose.activity.application as LightXGApplication).repository
        // Neighbouring pages have different titles, so each wait sees the page just requested.
        val pages = listOf(
            "tab:0" to "今日课程", "tab:1" to "课程编辑", "tab:2" to "功能管理", "tab:3" to "本地课表模式",
            "dorm" to "选择寝室", "electricity" to "寝室用电", "ai" to "AI 对话", "food" to "按口味与预算",
            "quick-setup" to "你希望LightXG帮你做什么？", "learning" to "学习通待办", "features" to "内置功能（14）",
            "learning:course:x" to "学习通待办", "feature-editor" to "自定义快捷功能", "learning-history" to "学习通待办 · 历史记录",
            "feature-editor:custom:x" to "编辑快捷功能", "licenses" to "开源代码信息", "school:grades" to "考试成绩",
            "school:exam" to "考试安排", "school:selected" to "已选课程", "school:attendance" to "考勤记录",
            "quick-setup:display" to "你希望LightXG帮你做什么？",
            "settings:accounts" to "账号管理", "settings:keys" to "Key管理", "settings:display" to "显示与界面",
            "settings:home-modules" to "首页模块", "settings:shortcuts" to "自定义快捷键", "settings:links" to "取件业务链接",
            "settings:notifications" to "通知设置", "settings:permissions" to "权限管理", "settings:power" to "电源策略",
            "settings:data" to "数据管理", "settings:security" to "安全设置", "settings:changelog" to "版本日志",
            "settings:updates" to "版本更新", "settings:about" to "关于App", "settings:developer" to "开发者选项",
            "settings:help" to "使用帮助", "settings:help:app-icons" to "桌面图标为什么会变",
            "settings:special-style-tests" to "请先开启开发者模式", "settings:home-modules:edit" to "编辑元素",
            "mandatory-update" to "必须更新",
        )
        // filterNot keeps only the pairs whose wait failed, and map reduces them to their route
        // strings.
        val failed = pages.filterNot { (route, title) ->
            compose.runOnUiThread { repository.requestedPage = route }
            runCatching {
                // runCatching turns waitUntil's timeout into a failed Result, so one missing page
                // does not skip the rest of the table.
                compose.waitUntil(10_000) { shows(title) && !shows("未找到页面") }
            }.isSuccess.also { if (!it) println("$route: " + screen()) }
        }.map { it.first }
        // The message lists one failed route per line; the assertion passes only when no route
        // failed.
        assertTrue(failed.joinToString("\n"), failed.isEmpty())
    }
}
