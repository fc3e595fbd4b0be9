/*
 * Holds the quick setup screen's fixed texts as top-level composable lambdas, and each one only
 * emits a single Material3 Text. Because each is a val, one lambda instance is made when the
 * file's properties are initialized and reused on every recomposition, rather than being rebuilt
 * inside the screen. Values typed RowScope.() -> Unit fit slots that take row content, such as a
 * Material3 Button's content. Plain () -> Unit values fit slots without a receiver, such as a
 * dialog title or a text field label.
 */
package cn.lorreza.lightxgbeta.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Fixed button labels and dialog texts of the quick setup screen.

internal val continueSetupText: @Composable RowScope.() -> Unit = @Composable {
    Text("继续完成")
}

internal val requestNotificationPermissionText: @Composable RowScope.() -> Unit = @Composable {
    Text("申请通知权限")
}

internal val systemNotificationSettingsText: @Composable RowScope.() -> Unit = @Composable {
    Text("系统通知设置")
}

internal val exactAlarmSettingsText: @Composable RowScope.() -> Unit = @Composable {
    Text("设置精确闹钟")
}

internal val powerPolicySettingsText: @Composable RowScope.() -> Unit = @Composable {
    Text("设置系统电源策略")
}

internal val manuallyConfirmedText: @Composable RowScope.() -> Unit = @Composable {
    Text("我已按说明设置（手动确认）")
}

internal val openedSuccessfullyText: @Composable RowScope.() -> Unit = @Composable {
    Text("已成功打开")
}

internal val notSucceededText: @Composable RowScope.() -> Unit = @Composable {
    Text("未成功")
}

internal val adjustNeedsText: @Composable RowScope.() -> Unit = @Composable {
    Text("调整需求")
}

/**
 * Shows the same wording as dismissForNowText, but the two are separate values, so changing one
 * label leaves the other unchanged.
 */
internal val skipForNowText: @Composable RowScope.() -> Unit = @Composable {
    Text("先不处理")
}

internal val startSetupText: @Composable RowScope.() -> Unit = @Composable {
    Text("开始设置")
}

internal val backToHomeText: @Composable RowScope.() -> Unit = @Composable {
    Text("返回首页")
}

internal val dismissForNowText: @Composable RowScope.() -> Unit = @Composable {
    Text("先不处理")
}

/**
 * Unlike the other button-style labels here, this has no RowScope receiver, so it can be passed
 * where a receiverless composable is expected.
 */
internal val changeLaterInSettingsText: @Composable () -> Unit = @Composable {
    Text("后续可在设置更改")
}

internal val backToSettingsText: @Composable RowScope.() -> Unit = @Composable {
    Text("返回设置")
}

internal val skipText: @Composable RowScope.() -> Unit = @Composable {
    Text("先跳过")
}

internal val mustReadTitle: @Composable () -> Unit = @Composable {
    Text("注意必看！")
}

/**
 * The \n\n splits this long body text into two paragraphs separated by a blank line. Having no
 * receiver suits a dialog's text slot.
 */
internal val backgroundTaskNoticeText: @Composable () -> Unit = @Composable {
    Text("为了尽量按时发送提醒，请允许LightXG在后台执行任务。App会按计划短暂查询数据，不需要一直保持页面开启；实际耗电和提醒时效受手机系统限制影响。\n\n接下来将打开系统应用信息，请找到电源管理、省电策略或类似选项，按需要设置为无限制，然后返回继续。误操作关闭App也不会丢失已完成的快速设置进度。")
}

internal val okText: @Composable RowScope.() -> Unit = @Composable {
    Text("好的")
}

internal val preAuthTestTitle: @Composable () -> Unit = @Composable {
    Text("预授权测试")
}

internal val confirmText: @Composable RowScope.() -> Unit = @Composable {
    Text("好")
}

internal val manageAccountsText: @Composable RowScope.() -> Unit = @Composable {
    Text("管理账号")
}

/**
 * The label only names the YYYY-MM-DD format and does not check any entered value itself.
 */
internal val semesterStartDateLabel: @Composable () -> Unit = @Composable {
    Text("学期第一周日期 YYYY-MM-DD")
}

internal val confirmSemesterDateText: @Composable RowScope.() -> Unit = @Composable {
    Text("确认学期日期")
}

internal val openTodoSyncText: @Composable RowScope.() -> Unit = @Composable {
    Text("进入学习通待办同步 / 查看结果")
}

internal val viewDetailsText: @Composable RowScope.() -> Unit = @Composable {
    Text("查看详情 / 添加桌面小组件（可选）")
}

internal val pickupLinkText: @Composable RowScope.() -> Unit = @Composable {
    Text("取件业务链接")
}

internal val openAiChatTestText: @Composable RowScope.() -> Unit = @Composable {
    Text("进入AI对话测试（可选，可能计费）")
}

internal val configureAiGestureText: @Composable RowScope.() -> Unit = @Composable {
    Text("配置快捷AI手势（可选）")
}
