/*
 * Supplies fixed composable content for the help screen: the search field's title and hint, the
 * clear button's label, a "no results" card and a fallback list item for a tutorial that cannot be
 * shown. Each lambda's receiver matches where it plugs in. RowScope is for button content,
 * ColumnScope for the card body, and LazyItemScope for entries of a lazy list. The no-results list
 * item passes the ColumnScope lambda to GlassCard by reference instead of repeating its two texts.
 */
package cn.lorreza.lightxgbeta.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

/**
 * Each field is created once, when the object is first accessed, so every recomposition reuses the
 * same lambda instance rather than allocating a new one.
 */
object ComposableSingletonsHelpScreen {

    /**
     * Help search title text
     */
    internal val searchTitleText: @Composable () -> Unit = {
        Text("搜索使用帮助")
    }

    /**
     * Help search hint text
     */
    internal val searchHintText: @Composable () -> Unit = {
        Text("例如：登录、刷新、壁纸、小组件")
    }

    /**
     * Clear button label
     */
    internal val clearButtonText: @Composable RowScope.() -> Unit = {
        Text("清空")
    }

    /**
     * Content of the "no results" card
     */
    internal val noResultsCardContent: @Composable ColumnScope.() -> Unit = {
        Text(
            text = "没有找到相关教程",
            fontWeight = FontWeight.SemiBold
        )
        Text(
            text = "试试更短的关键词，例如“账号”“电费”或“通知”。",
            style = MaterialTheme.typography.bodyMedium
        )
    }

    /**
     * item
     */
    internal val noResultsItem: @Composable LazyItemScope.() -> Unit = {
        GlassCard(
            modifier = Modifier.fillMaxWidth(),
            content = noResultsCardContent
        )
    }

    /**
     * item
     */
    internal val tutorialUnavailableItem: @Composable LazyItemScope.() -> Unit = {
        Title(
            title = "教程暂不可用",
            description = "请返回使用帮助重新选择"
        )
    }
}
