/*
 * Holds the fixed labels for the campus timetable, course-editing, room-search and electricity
 * screens as composable lambdas stored in vals, so each is built once and the same instance is
 * passed to every caller's content slot. The receiver type of each lambda decides where it fits:
 * RowScope ones fit row content such as button bodies, LazyItemScope ones fit lazy list items,
 * ColumnScope ones fit column content, and receiverless ones fit plain slots such as field labels
 * or dialog text. Nothing here holds state, and each lambda only emits Text or a Spacer.
 */
package cn.lorreza.lightxgbeta.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Shared composable lambdas used by the campus screens.
object ComposableSingletonsCampusScreens {

    internal val addCourseText: @Composable RowScope.() -> Unit = {
        Text(
            text = "＋课程"
        )
    }

    internal val loginToSyncTimetableText: @Composable RowScope.() -> Unit = {
        Text(
            text = "登录数字信工以同步课表"
        )
    }

    internal val previousWeekText: @Composable RowScope.() -> Unit = {
        Text(
            text = "‹"
        )
    }

    internal val nextWeekText: @Composable RowScope.() -> Unit = {
        Text(
            text = "›"
        )
    }

    internal val importJsonText: @Composable RowScope.() -> Unit = {
        Text(
            text = "导入 JSON"
        )
    }

    internal val exportTimetableText: @Composable RowScope.() -> Unit = {
        Text(
            text = "导出课表"
        )
    }

    /**
     * SemiBold weight sets this item apart as a section heading among the plain-weight list rows.
     */
    internal val courseEditingHeaderText: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "课程编辑",
            fontWeight = FontWeight.SemiBold
        )
    }

    /**
     * Adds a fixed 130 dp of blank space to the scrollable content whatever the screen size, so
     * changing this height changes how far the list can scroll past its last real item.
     */
    internal val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(
            height = 130.dp
        ))
    }

    internal val multipleCoursesText: @Composable () -> Unit = {
        Text(
            text = "此时段有多门课程"
        )
    }

    internal val closeText: @Composable RowScope.() -> Unit = {
        Text(
            text = "关闭"
        )
    }

    internal val courseNameText: @Composable () -> Unit = {
        Text(
            text = "课程名称"
        )
    }

    internal val roomText: @Composable () -> Unit = {
        Text(
            text = "教室"
        )
    }

    internal val teacherText: @Composable () -> Unit = {
        Text(
            text = "教师"
        )
    }

    /**
     * The label tells users to enter the weekday as a number from 1 to 7, so it must stay in step
     * with the range that field accepts.
     */
    internal val weekdayText: @Composable () -> Unit = {
        Text(
            text = "星期 1—7"
        )
    }

    internal val firstPeriodText: @Composable () -> Unit = {
        Text(
            text = "起始节"
        )
    }

    internal val lastPeriodText: @Composable () -> Unit = {
        Text(
            text = "结束节"
        )
    }

    internal val firstWeekText: @Composable () -> Unit = {
        Text(
            text = "起始周"
        )
    }

    internal val lastWeekText: @Composable () -> Unit = {
        Text(
            text = "结束周"
        )
    }

    /**
     * The example shows the expected input format, comma-separated week ranges such as 1-8 and
     * 11-16, so the hint must change if that format changes.
     */
    internal val discreteWeeksText: @Composable () -> Unit = {
        Text(
            text = "离散周次（可选，如1-8周,11-16周）"
        )
    }

    /**
     * The error color is read from the theme during composition, so it follows the current color
     * scheme, dark or light, instead of being fixed.
     */
    internal val deleteCourseText: @Composable RowScope.() -> Unit = {
        Text(
            text = "删除课程",
            color = MaterialTheme.colorScheme.error
        )
    }

    internal val saveText: @Composable RowScope.() -> Unit = {
        Text(
            text = "保存"
        )
    }

    internal val cancelText: @Composable RowScope.() -> Unit = {
        Text(
            text = "取消"
        )
    }

    internal val deleteCoursePromptText: @Composable () -> Unit = {
        Text(
            text = "删除这门课程？"
        )
    }

    internal val deleteCourseDetailText: @Composable () -> Unit = {
        Text(
            text = "会从当前账号的有效课表移除。"
        )
    }

    internal val deleteText: @Composable RowScope.() -> Unit = {
        Text(
            text = "删除"
        )
    }

    internal val keepText: @Composable RowScope.() -> Unit = {
        Text(
            text = "保留"
        )
    }

    internal val doneText: @Composable RowScope.() -> Unit = {
        Text(
            text = "完成"
        )
    }

    internal val reselectText: @Composable RowScope.() -> Unit = {
        Text(
            text = "重新选择"
        )
    }

    internal val searchRoomNumberText: @Composable () -> Unit = {
        Text(
            text = "搜索房号，例如 208"
        )
    }

    internal val retryText: @Composable RowScope.() -> Unit = {
        Text(
            text = "重试"
        )
    }

    /**
     * Emits two small-print paragraphs that the enclosing Column stacks in this order; the text
     * describes how recharge and water-fee queries behave, so it must be updated along with those
     * features.
     */
    internal val electricityNoticesText: @Composable ColumnScope.() -> Unit = {
        Text(
            text = "尖峰平谷代表电价时段，不代表照明、空调等用电分项。具体金额以平台账单为准。",
            style = MaterialTheme.typography.bodySmall
        )
        Text(
            text = "充值按钮会复制平台地址并打开微信，后续操作请在微信中完成。App 不直接办理充值，也不提供水费查询。",
            style = MaterialTheme.typography.bodySmall
        )
    }
}
