/*
 * Holds the chat screen's composable lambdas as top-level values, so each call site passes one
 * shared instance instead of creating a new lambda.
 */
package cn.lorreza.lightxgbeta.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The one-dp spacer needs a LazyItemScope receiver, so it can only be used as a lazy list item.
 */
internal val chatScreenSpacerItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(1.dp))
}

/**
 * The RowScope receiver matches a Material3 button's content slot.
 */
internal val chatScreenRemoveText: @Composable RowScope.() -> Unit = {
    Text("移除")
}
