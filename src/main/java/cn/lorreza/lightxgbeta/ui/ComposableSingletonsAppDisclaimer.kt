/*
 * Stores three fixed-text composable lambdas on one object, so each label is a single shared
 * instance passed as slot content.
 */
package cn.lorreza.lightxgbeta.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsAppDisclaimer {
    val disagreeLabel: @Composable RowScope.() -> Unit =
        {
            Text(text = "不同意")
        }

    val feedbackLinkLabel: @Composable RowScope.() -> Unit =
        {
            Text(text = "反馈与数据处理问题 ↗")
        }

    /**
     * Unlike the two row-scoped labels above, this one takes no receiver.
     */
    val disclaimerTitle: @Composable () -> Unit =
        {
            Text(text = "App使用免责声明")
        }
}
