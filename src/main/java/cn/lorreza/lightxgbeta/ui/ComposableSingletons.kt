/*
 * Holds fixed Compose UI fragments as values stored once in two objects rather than as functions.
 * Most are single Chinese Text labels and titles; one is a drawn clock icon. Each value is a
 * @Composable lambda created a single time, so every use gets the same instance, whether callers
 * invoke it or pass it on as slot content. The receiver type decides where a fragment fits:
 * RowScope ones go into row-scoped content slots, the ColumnScope one into column-scoped slots,
 * and receiver-less ones anywhere a plain composable is expected. No state is shared and no call
 * order is needed; the only inputs are theme values read at composition, typography in the welcome
 * body and a color in the clock icon.
 */
package cn.lorreza.lightxgbeta.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.Stroke

/**
 * Groups the app-level fragments. Labels meant for action content carry a RowScope receiver, while
 * the title and body fragments take none.
 */
object ComposableSingletonsCampusApp {
    internal val backText: @Composable RowScope.() -> Unit = {
        Text(text = "\u2039 返回")
    }

    internal val shortcutIntroTitleText: @Composable () -> Unit = {
        Text(text = "这是快捷键")
    }

    /**
     * The body is one string with \n breaks, so its paragraph gaps come from blank lines inside
     * the text rather than from layout. The listed gesture actions and the 2-second hold are only
     * wording here, and nothing in this file enforces them.
     */
    internal val shortcutIntroBodyText: @Composable () -> Unit = {
        Text(text = "你可以到设置里面更改它在单击/双击/长按下执行的不同动作，甚至可以用它直接启动游戏。\n\n当前默认的设置为：\n单击-打开信工签到\n双击-打开学习通\n长按-使用快捷AI\n\n长按需要按住 2 秒。")
    }

    internal val tryItText: @Composable RowScope.() -> Unit = {
        Text(text = "试试")
    }

    internal val waitText: @Composable RowScope.() -> Unit = {
        Text(text = "稍等")
    }

    internal val welcomeTitleText: @Composable () -> Unit = {
        Text(text = "欢迎来到 LightXG")
    }

    /**
     * Unlike the plain labels, this fragment takes no receiver yet builds its own Column, so it
     * lays out the same way whichever slot hosts it.
     */
    internal val welcomeBodyText: @Composable () -> Unit = {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(text = "准备好了！不妨到各个页面逛一逛，熟悉一下 App 能帮你做什么。")
            // The four section lines share one Text joined by \n, so they sit at normal line
            // spacing instead of getting the 12dp gaps between the Column's children.
            Text(text = "当下：查看今日课程、天气和寝室用电。\n学业：浏览课表，查询成绩和考试安排。\n生活：试试校园快捷入口和“吃什么”。\n设置：调整外观、通知和常用功能。")
            // bodySmall is read from MaterialTheme during composition, so this footnote follows
            // whatever small body style the surrounding theme provides.
            Text(
                text = "暂时没配置的内容，也可以之后再到设置里补全。",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    internal val startExploringText: @Composable RowScope.() -> Unit = {
        Text(text = "好的，去逛逛")
    }

    internal val timetableChangedText: @Composable () -> Unit = {
        Text(text = "课表发生变化")
    }

    internal val useSchoolDataText: @Composable RowScope.() -> Unit = {
        Text(text = "采用学校数据")
    }

    internal val keepManualEditsText: @Composable RowScope.() -> Unit = {
        Text(text = "保留手动编辑")
    }

    internal val storageErrorTitleText: @Composable () -> Unit = {
        Text(text = "本地加密数据需要处理")
    }

    internal val keepDataForLaterText: @Composable RowScope.() -> Unit = {
        Text(text = "保留数据，稍后处理")
    }

    internal val setSemesterStartText: @Composable RowScope.() -> Unit = {
        Text(text = "设置开学日期")
    }

    /**
     * With a ColumnScope receiver, the two Texts are emitted straight into the caller's Column and
     * stack there. The 25.sp heading comes first, and the subtitle below it gets an extra 8dp of
     * top padding.
     */
    internal val mealCardHeadingText: @Composable ColumnScope.() -> Unit = {
        Text(
            text = "今天吃什么？",
            fontSize = 25.sp,
        )
        Text(
            text = "给选择困难一点灵感",
            modifier = Modifier.padding(top = 8.dp),
        )
    }

    internal val schoolAccountText: @Composable () -> Unit = {
        Text(text = "数字信工账号")
    }

    internal val passwordText: @Composable () -> Unit = {
        Text(text = "密码")
    }

    internal val goChangePasswordText: @Composable RowScope.() -> Unit = {
        Text(text = "前往修改密码")
    }

    internal val changePasswordText: @Composable RowScope.() -> Unit = {
        Text(text = "修改密码")
    }

    internal val allowNotificationsText: @Composable RowScope.() -> Unit = {
        Text(text = "允许发送通知")
    }

    internal val previousStepText: @Composable RowScope.() -> Unit = {
        Text(text = "上一步")
    }

    internal val openingLearningText: @Composable () -> Unit = {
        Text(text = "即将前往学习通")
    }

    internal val changeLearningPasswordHintText: @Composable () -> Unit = {
        Text(text = "前往学习通的“我”界面修改账号密码")
    }

    internal val okText: @Composable RowScope.() -> Unit = {
        Text(text = "好")
    }

    internal val declineWarningTitleText: @Composable () -> Unit = {
        Text(text = "不同意将无法使用本App")
    }

    internal val declineWarningBodyText: @Composable () -> Unit = {
        Text(text = "继续使用需同意上述基本使用说明。选择“同意”后继续引导；再次选择“不同意”将退出 App。拒绝记录不会保存，下次打开时你可以重新选择。")
    }

    internal val disagreeText: @Composable RowScope.() -> Unit = {
        Text(text = "不同意")
    }

    internal val loginLaterTitleText: @Composable () -> Unit = {
        Text(text = "稍后登录？")
    }

    internal val loginLaterBodyText: @Composable () -> Unit = {
        Text(text = "学校数据不会同步，仍可使用本地课表、天气、用电与快捷入口。")
    }

    internal val backToFormText: @Composable RowScope.() -> Unit = {
        Text(text = "返回填写")
    }

    internal val handleLaterText: @Composable RowScope.() -> Unit = {
        Text(text = "稍后处理")
    }
}

/**
 * Several names here repeat ones in ComposableSingletonsCampusApp with the same text, such as
 * disagreeText, passwordText and okText. They are separate values reached by different qualified
 * names, so changing one copy leaves the others as they are.
 */
object ComposableSingletons {
    /**
     * Holds the learning-account screen fragments and, last, clockIcon. That icon draws on a 24dp
     * Canvas in the theme's onSurface color. The color is read during composition and captured,
     * because the onDraw block runs outside composition and cannot read MaterialTheme. For 24dp,
     * the ring radius is 24 × 0.38 = 9.12dp. One hand runs from the center (12, 12) up to (12,
     * 5.76), 6.24dp long. The other runs to (16.8, 14.88), about 5.6dp long, so both hands end
     * inside the 1.8dp-wide ring.
     */
    object LearningScreensKt {
        internal val loginLearningAccountText: @Composable RowScope.() -> Unit = {
            Text(
                    text = "登录学习通账号",
            )
        }
        /**
         * The same text also appears in secondExitAndClearText. Editing one leaves the other unchanged.
         */
        internal val exitAndClearText: @Composable RowScope.() -> Unit = {
            Text(
                    text = "退出并清除",
            )
        }
        internal val exitLearningAccountTitleText: @Composable () -> Unit = {
            Text(
                    text = "退出学习通账号？",
            )
        }
        internal val reloginOrVerifyText: @Composable RowScope.() -> Unit = {
            Text(
                    text = "重新登录 / 验证",
            )
        }
        internal val cancelText: @Composable RowScope.() -> Unit = {
            Text(
                    text = "取消",
            )
        }
        internal val clearedDataNoticeText: @Composable () -> Unit = {
            Text(
                    text = "清除该账号在本机的凭据及作业、考试缓存，不影响数字信工账号。",
            )
        }
        internal val openInBrowserAdviceText: @Composable () -> Unit = {
            Text(
                    text = "建议在电脑或者手机浏览器上打开，这样可以减少本App对文件读取权限的申请，更有利于实现全线最小化保护用户隐私",
            )
        }
        internal val openDefaultBrowserText: @Composable RowScope.() -> Unit = {
            Text(
                    text = "打开系统默认浏览器",
            )
        }
        internal val disagreeText: @Composable RowScope.() -> Unit = {
            Text(
                    text = "不同意",
            )
        }
        internal val passwordText: @Composable () -> Unit = {
            Text(
                    text = "密码",
            )
        }
        internal val allCoursesText: @Composable () -> Unit = {
            Text(
                    text = "全部课程",
            )
        }
        internal val confirmBeforeLoginTitleText: @Composable () -> Unit = {
            Text(
                    text = "登录学习通前请确认",
            )
        }
        internal val okText: @Composable RowScope.() -> Unit = {
            Text(
                    text = "好",
            )
        }
        internal val copyErrorText: @Composable RowScope.() -> Unit = {
            Text(
                    text = "复制错误信息",
            )
        }
        internal val laterText: @Composable RowScope.() -> Unit = {
            Text(
                    text = "稍后",
            )
        }
        internal val phoneOrEmailText: @Composable () -> Unit = {
            Text(
                    text = "手机号 / 邮箱",
            )
        }
        internal val okayText: @Composable RowScope.() -> Unit = {
            Text(
                    text = "好的",
            )
        }
        internal val secondExitAndClearText: @Composable RowScope.() -> Unit = {
            Text(
                    text = "退出并清除",
            )
        }
        internal val switchText: @Composable RowScope.() -> Unit = {
            Text(
                    text = "切换",
            )
        }
        // Clock icon: an outlined circle with two hands drawn from the center
        internal val clockIcon: @Composable () -> Unit = {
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
