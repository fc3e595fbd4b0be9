/*
 * Keeps a help dialog's fixed content as composable lambdas created once with the object. There is
 * a plain title slot and two RowScope label slots for buttons, and each emits a single hard-coded
 * Text.
 */
package cn.lorreza.lightxgbeta.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsWidgetHelpDialog {
  // Dialog title
  internal val dialogTitle: @Composable () -> Unit = {
    Text("\u6dfb\u52a0\u684c\u9762\u5c0f\u7ec4\u4ef6\u8bf4\u660e")
  }

  // Dismiss button label
  internal val confirmButtonLabel: @Composable RowScope.() -> Unit = {
    Text("\u77e5\u9053\u4e86")
  }

  // Search-tutorial button label
  internal val searchButtonLabel: @Composable RowScope.() -> Unit = {
    Text("\u4e00\u952e\u641c\u7d22\u6559\u7a0b")
  }
}
