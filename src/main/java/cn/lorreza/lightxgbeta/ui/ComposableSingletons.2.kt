package cn.lorreza.lightxgbeta.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/**
 * Each val is created once when this object is first used, so every screen that passes one of
 * these gets the same lambda instance. None of them take parameters, so what they draw never
 * changes.
 */
object ComposableSingletons {
    object LearningScreensKt {
        /**
         * Lambdas with a RowScope receiver can only be passed where Row-scoped content is
         * expected, such as a button's content slot. Plain () -> Unit ones fit slots without that
         * receiver.
         */
        internal val `lambda$_376399302`: @Composable RowScope.() -> Unit = {
            Text(
                    text = "登录学习通账号",
            )
        }
        /**
         * The same text also appears in lambda$1266250856. Editing one leaves the other unchanged.
         */
        internal val `lambda$_468268681`: @Composable RowScope.() -> Unit = {
            Text(
                    text = "退出并清除",
            )
        }
        internal val `lambda$_651408746`: @Composable () -> Unit = {
            Text(
                    text = "退出学习通账号？",
            )
        }
        internal val `lambda$_684527821`: @Composable RowScope.() -> Unit = {
            Text(
                    text = "重新登录 / 验证",
            )
        }
        internal val `lambda$_883595498`: @Composable RowScope.() -> Unit = {
            Text(
                    text = "取消",
            )
        }
        /**
         * This text tells the user that only this account's stored credentials and its homework
         * and exam caches are removed. Reword it if what the clear action removes changes.
         */
        internal val `lambda$_1066735563`: @Composable () -> Unit = {
            Text(
                    text = "清除该账号在本机的凭据及作业、考试缓存，不影响数字信工账号。",
            )
        }
        /**
         * The text is hard-coded rather than read from string resources, so it stays the same
         * whatever the device language is. This holds for every lambda here.
         */
        internal val `lambda$_1098692016`: @Composable () -> Unit = {
            Text(
                    text = "建议在电脑或者手机浏览器上打开，这样可以减少本App对文件读取权限的申请，更有利于实现全线最小化保护用户隐私",
            )
        }
        internal val `lambda$_1296593521`: @Composable RowScope.() -> Unit = {
            Text(
                    text = "打开系统默认浏览器",
            )
        }
        internal val `lambda$_1785236732`: @Composable RowScope.() -> Unit = {
            Text(
                    text = "不同意",
            )
        }
        internal val `lambda$39839108`: @Composable () -> Unit = {
            Text(
                    text = "密码",
            )
        }
        internal val `lambda$180108980`: @Composable () -> Unit = {
            Text(
                    text = "全部课程",
            )
        }
        internal val `lambda$694689668`: @Composable () -> Unit = {
            Text(
                    text = "登录学习通前请确认",
            )
        }
        internal val `lambda$887427404`: @Composable RowScope.() -> Unit = {
            Text(
                    text = "好",
            )
        }
        internal val `lambda$917360881`: @Composable RowScope.() -> Unit = {
            Text(
                    text = "复制错误信息",
            )
        }
        internal val `lambda$1255319701`: @Composable RowScope.() -> Unit = {
            Text(
                    text = "稍后",
            )
        }
        internal val `lambda$1357788443`: @Composable () -> Unit = {
            Text(
                    text = "手机号 / 邮箱",
            )
        }
        internal val `lambda$1526095182`: @Composable RowScope.() -> Unit = {
            Text(
                    text = "好的",
            )
        }
        internal val `lambda$1266250856`: @Composable RowScope.() -> Unit = {
            Text(
                    text = "退出并清除",
            )
        }
        internal val `lambda$_457246799`: @Composable RowScope.() -> Unit = {
            Text(
                    text = "切换",
            )
        }
        // Clock icon: an outlined circle with two hands drawn from the center
        internal val `lambda$1280832575`: @Composable () -> Unit = {
            val color = MaterialTheme.colorScheme.onSurface
            Canvas(
                    modifier = Modifier.size(
                            24.dp,
                    ),
                    onDraw = {
                        drawCircle(
                                color = color,
                                radius = size.minDimension * 0.38f,
                                style = Stroke(
                                        width = 1.8.dp.toPx(),
                                ),
                        )
                        drawLine(
                                color = color,
                                start = center,
                                end = Offset(
                                        x = center.x,
                                        y = size.height * 0.24f,
                                ),
                                strokeWidth = 1.8.dp.toPx(),
                        )
                        drawLine(
                                color = color,
                                start = center,
                                end = Offset(
                                        x = size.width * 0.7f,
                                        y = size.height * 0.62f,
                                ),
                                strokeWidth = 1.8.dp.toPx(),
                        )
                    },
            )
        }
    }
}
