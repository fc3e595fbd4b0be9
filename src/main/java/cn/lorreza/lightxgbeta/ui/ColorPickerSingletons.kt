/*
 * Keeps single shared lambda instances for a colour picker's title and its confirm and cancel
 * labels.
 */
package cn.lorreza.lightxgbeta.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Has no receiver, unlike the two RowScope button labels.
 */
val colorPickerTitle: @Composable () -> Unit = {
    Text("选择强调色")
}

val colorPickerConfirmText: @Composable RowScope.() -> Unit = {
    Text("确定修改")
}

val colorPickerCancelText: @Composable RowScope.() -> Unit = {
    Text("取消")
}
