/*
 * Holds one shared RowScope composable lambda that shows a fixed Chinese retry label via Text,
 * usable as button content.
 */
package cn.lorreza.lightxgbeta.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsMonthlyElectricity {
    val retryMonthlyBillText: @Composable RowScope.() -> Unit = {
        Text("重试月度账单")
    }
}
