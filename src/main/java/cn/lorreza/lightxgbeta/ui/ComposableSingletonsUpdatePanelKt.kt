/*
 * Supplies one composable lambda, created once with the object, that shows a fixed label inside a
 * button's RowScope content slot.
 */
package cn.lorreza.lightxgbeta.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsUpdatePanel {
  // Check-for-update button label
  internal val checkForUpdateText: @Composable RowScope.() -> Unit = {
    Text("\u68c0\u67e5\u66f4\u65b0")
  }
}
