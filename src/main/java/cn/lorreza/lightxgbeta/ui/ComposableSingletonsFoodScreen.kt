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
    internal val lambda1051232271: @Composable (AnimatedContentScope.(String) -> Unit) =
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
     * The key passed here is negative, so the digits in the field name do not give the key's sign.
     */
    internal val lambda433025171: @Composable (RowScope.() -> Unit) =
        {
            Text("就吃这家")
        }

    internal val lambda578151226: @Composable (RowScope.() -> Unit) =
        {
            Text("清除筛选，保留餐次")
        }

    internal val lambda888436699: @Composable (RowScope.() -> Unit) =
        {
            Text("完成")
        }

    internal val lambda1045257948: @Composable (RowScope.() -> Unit) =
        {
            Text("稍后选择")
        }

    internal val lambda1201585867: @Composable (RowScope.() -> Unit) =
        {
            Text("重试")
        }

    internal val lambda1360012666: @Composable (RowScope.() -> Unit) =
        {
            Text("换一家店")
        }

    internal val lambda1612018900: @Composable (RowScope.() -> Unit) =
        {
            Text("选择商家")
        }

    internal val lambda1659166376: @Composable (RowScope.() -> Unit) =
        {
            Text("暂时排除")
        }

    internal val lambda450326724: @Composable (RowScope.() -> Unit) =
        {
            Text("不限位置")
        }

    /**
     * This entry takes no receiver, so it fits a plain composable slot such as a field label
     * rather than a row content slot.
     */
    internal val lambda2013801404: @Composable (() -> Unit) =
        @Composable {
            Text("商家位置")
        } as (@Composable () -> Unit)
}
