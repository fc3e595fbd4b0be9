/*
 * Builds a diagnostic label, prefixed "LightXG-", for the current screen from load state,
 * onboarding, route and tab. Branches are tested in order, so specific routes such as
 * "settings:help" and "settings:special-style-tests" must stay above the generic "settings:"
 * prefix. Unmatched routes get a generic label. The course-details suffix is appended at the end.
 */
package cn.lorreza.lightxgbeta.data

import cn.lorreza.lightxgbeta.domain.QuickSetupStep

fun diagnosticScreenPath(
    loaded: Boolean,
    onboarding: Boolean,
    route: String,
    tab: Int,
    courseDetails: Boolean = false,
): String = buildString {
    append("LightXG-")
    when {
        // Startup and onboarding paths never carry the course-details suffix
        !loaded -> {
            append("启动加载")
            return@buildString
        }
        onboarding -> {
            append(if (route == "dorm") "新用户引导-选择寝室" else "新用户引导")
            return@buildString
        }
        // A tab index outside 0..3, including a negative one, falls back to the main-interface
        // label through `getOrElse`.
        route.isBlank() -> append(
            listOf(
                "\u9996\u9875",
                "\u5b66\u4e1a",
                "\u751f\u6d3b",
                "\u8bbe\u7f6e",
            ).getOrElse(tab) { "主界面" },
        )
        route == "dorm" -> append("寝室用电-选择寝室")
        route == "electricity" -> append("寝室用电")
        route == "ai" -> append("AI对话")
        route == "food" -> append("抽吃什么")
        route == "quick-setup" -> append("快速设置")
        route.startsWith("quick-setup:") -> {
            append("快速设置")
            append('-')
            // "needs" and "summary" are fixed labels. Other step ids are looked up by `id` in
            // `QuickSetupStep.entries` to use its `title`, and unknown ids fall back to a generic
            // step label.
            val step = route.removePrefix("quick-setup:")
            append(when (step) {
                "needs" -> "选择需求"
                "summary" -> "设置进度"
                else -> QuickSetupStep.entries.firstOrNull { it.id == step }?.title ?: "配置步骤"
            })
        }
        route == "mandatory-update" -> append("必须更新")
        // Only "learning:course:" sub-routes share this label. Other "learning:" routes reach the
        // final else.
        route == "learning" || route.startsWith("learning:course:") -> append("学习通待办")
        route == "learning-history" -> append("学习通待办-历史记录")
        route == "features" -> append("生活-功能管理")
        route == "feature-editor" || route.startsWith("feature-editor:") -> append("生活-功能管理-自定义快捷功能")
        route == "licenses" -> append("设置-关于App-开源代码信息")
        route == "settings:help" -> append("设置-使用帮助")
        route.startsWith("settings:help:") -> append("设置-使用帮助-帮助详情")
        route == "settings:special-style-tests" -> append("设置-开发者选项-特殊界面样式测试")
        // The lookup uses the whole remainder after "settings:". So "settings:home-modules:edit"
        // has its own entry, while "settings:accounts:x" gets the fallback label.
        route.startsWith("settings:") -> append("设置")
            .append('-')
            .append(
            mapOf(
                "accounts" to "账号管理",
                "keys" to "Key管理",
                "display" to "显示与界面",
                "home-modules" to "首页模块",
                "home-modules:edit" to "首页模块 · 编辑元素",
                "shortcuts" to "自定义快捷键",
                "links" to "取件业务链接",
                "data" to "数据管理",
                "notifications" to "通知设置",
                "permissions" to "权限管理",
                "power" to "电源策略",
                "security" to "安全设置",
                "changelog" to "版本日志",
                "updates" to "版本更新",
                "about" to "关于App",
                "developer" to "开发者选项",
            )[route.removePrefix("settings:")] ?: "其他设置",
        )
        route.startsWith("school:") -> append("学业").append('-').append(
            mapOf(
                "grades" to "考试成绩",
                "exam" to "考试安排",
                "selected" to "已选课程",
                "attendance" to "考勤记录",
            )[route.removePrefix("school:")] ?: "学业信息",
        )
        else -> append("其他界面")
    }
    // For example, route "school:exam" with courseDetails true gives "LightXG-学业-考试安排-课程详情".
    if (courseDetails) append("-课程详情")
}
