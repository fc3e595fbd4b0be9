/*
 * Supplies fixed Compose content for a feature management screen, kept as composable lambdas in
 * object fields: a section header, button labels, dialog titles and messages, and icons. Each
 * lambda is created once, so callers get the same instance rather than a new one on each
 * recomposition. A field's receiver type limits where it can be invoked: RowScope fields go in row
 * slots such as button content, and plain ones go in slots without a receiver. No field holds
 * state.
 */
package cn.lorreza.lightxgbeta.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object ComposableSingletonsFeatureManagement {
    /**
     * Shows "Life" above "Frequently used". The LazyItemScope receiver means it can only be
     * invoked inside a lazy list item. The Column places the two texts 14 dp apart, aligned to the
     * start edge.
     */
    val lifeHeader: @Composable LazyItemScope.() -> Unit = {
        Column(
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Title("生活")
            Text("常用")
        }
    }

    val removeLabel: @Composable RowScope.() -> Unit = { Text("移除") }

    /**
     * This is the only label in this object with an explicit font size (22 sp). The others use the
     * surrounding text style.
     */
    val plusLabel: @Composable RowScope.() -> Unit = {
        Text(
            "+",
            fontSize = 22.sp,
        )
    }

    val removeFeatureTitle: @Composable () -> Unit = { Text("移除功能") }

    /**
     * This text tells users to tap the "+" drawn by plusLabel, so keep the two in step if that label
     * changes.
     */
    val removeFeatureMessage: @Composable () -> Unit = { Text("移除后，可点击生活页下方的“+”重新添加。桌面小组件和快捷键保持保留。") }

    val confirmRemoveLabel: @Composable RowScope.() -> Unit = { Text("移除") }

    /**
     * Has the same "Cancel" text as cancelImportLabel, cancelAppLinkLabel and cancelDeleteLabel,
     * but is a separate value, so editing one leaves the other dialogs unchanged.
     */
    val cancelRemoveLabel: @Composable RowScope.() -> Unit = { Text("取消") }

    val addCustomFeatureIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = "添加自定义快捷功能"
        )
    }

    /**
     * Limited to one line, so longer text is cut off instead of making the button taller.
     */
    val pasteImportLabel: @Composable RowScope.() -> Unit = {
        Text(
            "粘贴导入",
            maxLines = 1
        )
    }

    /**
     * The icon has a null content description because the text beside it already labels the
     * button. addCustomFeatureIcon shows the icon alone, so it carries its own description.
     */
    val customFeatureLabel: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Spacer(Modifier.width(4.dp))
        Text(
            "自定义快捷功能",
            maxLines = 2
        )
    }

    /**
     * Says there are no custom features yet and that the buttons above can create or import one.
     */
    val emptyCustomFeaturesMessage: @Composable ColumnScope.() -> Unit = { Text("还没有自定义功能，可通过上方按钮创建或导入。") }

    val editLabel: @Composable RowScope.() -> Unit = { Text("编辑") }

    val shareLabel: @Composable RowScope.() -> Unit = { Text("分享") }

    val deletePermanentlyLabel: @Composable RowScope.() -> Unit = { Text("永久删除") }

    val importJsonTitle: @Composable () -> Unit = { Text("导入 JSON") }

    val pasteSharedContentLabel: @Composable () -> Unit = { Text("粘贴分享内容") }

    val importLabel: @Composable RowScope.() -> Unit = { Text("导入") }

    val cancelImportLabel: @Composable RowScope.() -> Unit = { Text("取消") }

    val externalAppLinkRiskTitle: @Composable () -> Unit = { Text("外部 AppLink 风险提示") }

    val continueLabel: @Composable RowScope.() -> Unit = { Text("继续") }

    val cancelAppLinkLabel: @Composable RowScope.() -> Unit = { Text("取消") }

    val dontRemindAgainLabel: @Composable RowScope.() -> Unit = { Text("不再提醒") }

    val deletePermanentlyTitle: @Composable () -> Unit = { Text("永久删除？") }

    /**
     * Warns that deleting cannot be undone and that the matching shortcut key falls back to its
     * default action.
     */
    val deletePermanentlyMessage: @Composable () -> Unit = { Text("无法撤销，对应快捷键将恢复默认动作。") }

    val deleteLabel: @Composable RowScope.() -> Unit = { Text("删除") }

    val cancelDeleteLabel: @Composable RowScope.() -> Unit = { Text("取消") }
}
