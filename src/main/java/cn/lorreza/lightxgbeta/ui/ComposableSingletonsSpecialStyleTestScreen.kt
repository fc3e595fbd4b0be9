/*
 * Holds ready-made composable lambdas that each draw one fixed Chinese label, title or message
 * with Material3 Text and no modifier or style, so the caller's surrounding text style and content
 * color decide how they look. Because they are properties of an object, each lambda is built once
 * on first access, and the same instance is passed on every recomposition. Nothing here keeps
 * state or depends on call order.
 */
package cn.lorreza.lightxgbeta.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Lambdas typed with a RowScope receiver fit a content slot of that type, such as the content
 * parameter of Material3 buttons. The receiver-less ones fit plain composable slots, such as a
 * text field label or a dialog title and text. Passing the wrong shape does not type-check at the
 * call site. The strings are inline literals rather than string resources, so they do not change
 * with the device locale. campusPasswordLabel and learningPasswordLabel render the same text but
 * are separate fields.
 */
object ComposableSingletonsSpecialStyleTestScreen {
    // 一键搜索教程
    internal val searchTutorialLabel: @Composable RowScope.() -> Unit = { 
        Text("一键搜索教程")
    }

    // 复制错误信息
    internal val copyErrorLabel: @Composable RowScope.() -> Unit = { 
        Text("复制错误信息")
    }

    // 稍后
    internal val laterLabel: @Composable RowScope.() -> Unit = { 
        Text("稍后")
    }

    // 好
    internal val okLabel: @Composable RowScope.() -> Unit = { 
        Text("好")
    }

    // 取消
    internal val cancelLabel: @Composable RowScope.() -> Unit = { 
        Text("取消")
    }

    // 不再提醒
    internal val dontRemindAgainLabel: @Composable RowScope.() -> Unit = { 
        Text("不再提醒")
    }

    // 数字信工账号
    internal val campusAccountLabel: @Composable () -> Unit = { 
        Text("数字信工账号")
    }

    // 密码
    internal val campusPasswordLabel: @Composable () -> Unit = { 
        Text("密码")
    }

    // 前往修改密码
    internal val changePasswordLabel: @Composable RowScope.() -> Unit = { 
        Text("前往修改密码")
    }

    // 登录并验证
    internal val signInAndVerifyLabel: @Composable RowScope.() -> Unit = { 
        Text("登录并验证")
    }

    // 手机号 / 邮箱
    internal val phoneOrEmailLabel: @Composable () -> Unit = { 
        Text("手机号 / 邮箱")
    }

    // 密码
    internal val learningPasswordLabel: @Composable () -> Unit = { 
        Text("密码")
    }

    // 登录学习通
    internal val signInLearningLabel: @Composable RowScope.() -> Unit = { 
        Text("登录学习通")
    }

    // 允许发送通知
    internal val allowNotificationsLabel: @Composable RowScope.() -> Unit = { 
        Text("允许发送通知")
    }

    // 上一步
    internal val previousStepLabel: @Composable RowScope.() -> Unit = { 
        Text("上一步")
    }

    // 结束预览
    internal val endPreviewLabel: @Composable RowScope.() -> Unit = { 
        Text("结束预览")
    }

    // 不同意将无法使用本App
    internal val disagreeWarningTitle: @Composable () -> Unit = { 
        Text("不同意将无法使用本App")
    }

    // 继续使用需同意上述基本使用说明。选择“同意”后继续引导；再次选择“不同意”将退出 App。拒绝记录不会保存，下次打开时你可以重新选择。
    internal val disagreeWarningMessage: @Composable () -> Unit = { 
        Text("继续使用需同意上述基本使用说明。选择“同意”后继续引导；再次选择“不同意”将退出 App。拒绝记录不会保存，下次打开时你可以重新选择。")
    }

    // 同意
    internal val agreeLabel: @Composable RowScope.() -> Unit = { 
        Text("同意")
    }

    // 不同意
    internal val disagreeLabel: @Composable RowScope.() -> Unit = { 
        Text("不同意")
    }

    // 稍后登录？
    internal val signInLaterTitle: @Composable () -> Unit = { 
        Text("稍后登录？")
    }

    // 学校数据不会同步，仍可使用本地课表、天气、用电与快捷入口。
    internal val signInLaterMessage: @Composable () -> Unit = { 
        Text("学校数据不会同步，仍可使用本地课表、天气、用电与快捷入口。")
    }

    // 稍后处理
    internal val handleLaterLabel: @Composable RowScope.() -> Unit = { 
        Text("稍后处理")
    }

    // 返回填写
    internal val backToFormLabel: @Composable RowScope.() -> Unit = { 
        Text("返回填写")
    }
}
