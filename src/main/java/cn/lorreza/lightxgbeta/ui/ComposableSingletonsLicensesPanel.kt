/*
 * Holds single shared composable lambdas, each showing one fixed Chinese label through Text, for a
 * licenses panel.
 */
package cn.lorreza.lightxgbeta.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsLicensesPanel {
    val iconSourceText: @Composable RowScope.() -> Unit = {
        Text("图标来源与适配说明")
    }

    /**
     * Has no RowScope receiver, unlike the other four, so it can fill a slot that is not inside a
     * Row.
     */
    val licenseText: @Composable () -> Unit = {
        Text("许可证")
    }

    val closeText: @Composable RowScope.() -> Unit = {
        Text("关闭")
    }

    val licenseFullText: @Composable RowScope.() -> Unit = {
        Text("许可证全文")
    }

    val homePageText: @Composable RowScope.() -> Unit = {
        Text("项目主页")
    }
}
