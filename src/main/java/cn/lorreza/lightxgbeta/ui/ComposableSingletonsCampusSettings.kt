/*
 * Top-level composable lambdas hold the fixed-text labels, prompts and a red warning card for
 * settings screens. Each `val` is initialized once, so every caller shares the same lambda
 * instance instead of building a new one on each recomposition.
 */
package cn.lorreza.lightxgbeta.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The RowScope receiver means this can only be passed to a slot that invokes its content in a
 * RowScope. The Text inside uses nothing from that scope.
 */
internal val retryLabel: @Composable (RowScope.() -> Unit) = {
    Text("重试清理网页登录状态")
}

internal val exitAndClearLabel: @Composable (RowScope.() -> Unit) = {
    Text("退出并清除")
}

/**
 * With no receiver, this fits any plain composable slot.
 */
internal val searchPlaceholder: @Composable (() -> Unit) = {
    Text("搜索应用名称或包名")
}

/**
 * The BoxScope receiver goes unused, and the body lays out its own padded Row.
 */
internal val warningCard: @Composable (BoxScope.() -> Unit) = {
    // 红色警告框，提示这个动作的后果和不可逆性。
    Row(
        modifier = Modifier.padding(18.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Modifier order matters here. `size` fixes a 32dp square, `background` fills it as a
        // circle in error color at 10% alpha, and `wrapContentSize` then centers the glyph inside
        // that square rather than leaving it at the top-start.
        Text(
            "!",
            modifier = Modifier
                .size(32.dp)
                .background(MaterialTheme.colorScheme.error.copy(alpha = 0.1f), CircleShape)
                .wrapContentSize(),
            color = MaterialTheme.colorScheme.error,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold
        )
        // `weight(1f)` gives this column all width left over after the badge and the chevron,
        // which pushes the chevron to the row's end.
        Column(Modifier.weight(1f)) {
            Text(
                "撤销免责声明认定",
                color = MaterialTheme.colorScheme.error,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                "清空全部应用数据并退出，无法撤销",
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // The chevron is purely visual, with no click handling attached here.
        Text("›", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.headlineSmall)
    }
}

internal val confirmActionLabel: @Composable (() -> Unit) = {
    Text("确认操作")
}

internal val confirmLabel: @Composable (RowScope.() -> Unit) = {
    Text("确认")
}

internal val cancelLabel: @Composable (RowScope.() -> Unit) = {
    Text("取消")
}

internal val confirmAccountActionLabel: @Composable (() -> Unit) = {
    Text("确认账号操作")
}

internal val okLabel: @Composable (RowScope.() -> Unit) = {
    Text("好的")
}

/**
 * This `val` repeats the text of `cancelLabel` as a separate instance, so editing one leaves the
 * other unchanged.
 */
internal val cancelAccountLabel: @Composable (RowScope.() -> Unit) = {
    Text("取消")
}

internal val restoreAccountPrompt: @Composable (() -> Unit) = {
    Text("选择要恢复的数字信工账号")
}

/**
 * This is another independent copy of the same cancel text.
 */
internal val cancelBackgroundLabel: @Composable (RowScope.() -> Unit) = {
    Text("取消")
}

internal val accountLabel: @Composable (() -> Unit) = {
    Text("账号")
}

internal val saveOnlyLabel: @Composable (RowScope.() -> Unit) = {
    Text("仅保存，稍后验证")
}

internal val restoreDefaultLabel: @Composable (RowScope.() -> Unit) = {
    Text("恢复默认")
}

internal val backgroundSourcePrompt: @Composable (() -> Unit) = {
    Text("选择背景来源")
}

/**
 * This is another independent copy of the same cancel text.
 */
internal val cancelPickerLabel: @Composable (RowScope.() -> Unit) = {
    Text("取消")
}
