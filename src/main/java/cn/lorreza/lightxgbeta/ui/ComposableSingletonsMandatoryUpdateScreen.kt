/*
 * Holds shared composable lambdas with a RowScope receiver, each showing one fixed Chinese label
 * via Text, so they fit row-style slots such as button content.
 */
package cn.lorreza.lightxgbeta.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsMandatoryUpdateScreen {
    val updateNowText: @Composable RowScope.() -> Unit = {
        Text("立即更新")
    }
    val browserDownloadText: @Composable RowScope.() -> Unit = {
        Text("浏览器下载")
    }
    val exitText: @Composable RowScope.() -> Unit = {
        Text("退出")
    }
}
