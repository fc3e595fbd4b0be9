/*
 * Holds one reusable composable body for each fixed piece of FoodScreen content: a centered,
 * clamped title that shows an incoming String inside an AnimatedContentScope, nine RowScope button
 * labels, and one plain label. Each value is built once, when the object is first used, and is
 * then shared. Callers can pass the same lambda instance on every recomposition instead of
 * creating a new one each time. None of the bodies read state.
 */
package cn.lorreza.lightxgbeta.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

// Shared composable lambdas for FoodScreen.
internal object ComposableSingletonsFoodScreen {
    /**
     * Takes the current String target and ignores the scope, so each animated frame shows just
     * that name centered in the whole available area.
     */
    internal val rollingNameTitle: @Composable (AnimatedContentScope.(String) -> Unit) =
        { name: String ->
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                // With two lines at a 27 sp line height, the title stays within about 54 sp of
                // height; a longer name ends in an ellipsis instead of adding lines.
                Text(
                    text = name,
                    fontSize = 21.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 27.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }

    /**
     * A RowScope receiver fits slots such as a button's content, and the scope itself is unused.
     */
    internal val eatHereLabel: @Composable (RowScope.() -> Unit) =
        {
            Text("就吃这家")
        }

    internal val clearFiltersLabel: @Composable (RowScope.() -> Unit) =
        {
            Text("清除筛选，保留餐次")
        }

    internal val doneLabel: @Composable (RowScope.() -> Unit) =
        {
            Text("完成")
        }

    internal val chooseLaterLabel: @Composable (RowScope.() -> Unit) =
        {
            Text("稍后选择")
        }

    internal val retryLabel: @Composable (RowScope.() -> Unit) =
        {
            Text("重试")
        }

    internal val anotherShopLabel: @Composable (RowScope.() -> Unit) =
        {
            Text("换一家店")
        }

    internal val chooseProviderLabel: @Composable (RowScope.() -> Unit) =
        {
            Text("选择商家")
        }

    internal val excludeForNowLabel: @Composable (RowScope.() -> Unit) =
        {
            Text("暂时排除")
        }

    internal val anyLocationLabel: @Composable (RowScope.() -> Unit) =
        {
            Text("不限位置")
        }

    /**
     * This entry takes no receiver, so it fits a plain composable slot such as a field label
     * rather than a row content slot.
     */
    internal val providerLocationLabel: @Composable (() -> Unit) =
        @Composable {
            Text("商家位置")
        }
}
