/*
 * Supplies fixed composable content for the home layout editor: a remove button label, a one-dp
 * spacer cell and the cell shown when the home page has no modules.
 */
package cn.lorreza.lightxgbeta.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * RowScope lambdas fill button content, and LazyGridItemScope lambdas become cells of a lazy grid.
 */
object ComposableSingletonsHomeLayoutEditor {

    /**
     * Remove
     */
    internal val removeLabel: @Composable RowScope.() -> Unit = {
        Text("移除")
    }

    /**
     * item
     */
    internal val spacerCell: @Composable LazyGridItemScope.() -> Unit = {
        Spacer(Modifier.height(1.dp))
    }

    /**
     * Text shown when the home page has no modules
     */
    internal val noModulesCell: @Composable LazyGridItemScope.() -> Unit = {
        Text("首页暂无自定模块，可从下方添加。")
    }
}
