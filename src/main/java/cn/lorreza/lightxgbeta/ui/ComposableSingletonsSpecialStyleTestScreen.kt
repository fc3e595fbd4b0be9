package cn.lorreza.lightxgbeta.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each val holds one fixed-text composable lambda, created once when this object loads and shared
 * by every caller, so each use passes the same instance instead of building a new lambda on every
 * recomposition. Values typed RowScope receivers fit row-shaped slots such as button content; the
 * receiverless ones fit plain slots such as field labels or dialog titles. The two password labels
 * are separate instances with identical text, so changing one leaves the other as it is.
 */
object ComposableSingletonsSpecialStyleTestScreen {
    // 一键搜索教程
    internal val `lambda$1925891054`: @Composable RowScope.() -> Unit = { 
        Text("一键搜索教程")
    }

    // 复制错误信息
    internal val `lambda$_1885677976`: @Composable RowScope.() -> Unit = { 
        Text("复制错误信息")
    }

    // 稍后
    internal val `lambda$_1175938236`: @Composable RowScope.() -> Unit = { 
        Text("稍后")
    }

    // 好
    internal val `lambda$347185005`: @Composable RowScope.() -> Unit = { 
        Text("好")
    }

    // 取消
    internal val `lambda$2053364326`: @Composable RowScope.() -> Unit = { 
        Text("取消")
    }

    // 不再提醒
    internal val `lambda$_54247665`: @Composable RowScope.() -> Unit = { 
        Text("不再提醒")
    }

    // 数字信工账号
    internal val `lambda$1581066329`: @Composable () -> Unit = { 
        Text("数字信工账号")
    }

    // 密码
    internal val `lambda$_2104287550`: @Composable () -> Unit = { 
        Text("密码")
    }

    // 前往修改密码
    internal val `lambda$_643286823`: @Composable RowScope.() -> Unit = { 
        Text("前往修改密码")
    }

    // 登录并验证
    internal val `lambda$566629059`: @Composable RowScope.() -> Unit = { 
        Text("登录并验证")
    }

    // 手机号 / 邮箱
    internal val `lambda$1640484610`: @Composable () -> Unit = { 
        Text("手机号 / 邮箱")
    }

    // 密码
    internal val `lambda$_188934535`: @Composable () -> Unit = { 
        Text("密码")
    }

    // 登录学习通
    internal val `lambda$1836971352`: @Composable RowScope.() -> Unit = { 
        Text("登录学习通")
    }

    // 允许发送通知
    internal val `lambda$_139815165`: @Composable RowScope.() -> Unit = { 
        Text("允许发送通知")
    }

    // 上一步
    internal val `lambda$_1302977124`: @Composable RowScope.() -> Unit = { 
        Text("上一步")
    }

    // 结束预览
    internal val `lambda$_807622313`: @Composable RowScope.() -> Unit = { 
        Text("结束预览")
    }

    // 不同意将无法使用本App
    internal val `lambda$_1048899739`: @Composable () -> Unit = { 
        Text("不同意将无法使用本App")
    }

    // 继续使用需同意上述基本使用说明。选择“同意”后继续引导；再次选择“不同意”将退出 App。拒绝记录不会保存，下次打开时你可以重新选择。
    internal val `lambda$441668966`: @Composable () -> Unit = { 
        Text("继续使用需同意上述基本使用说明。选择“同意”后继续引导；再次选择“不同意”将退出 App。拒绝记录不会保存，下次打开时你可以重新选择。")
    }

    // 同意
    internal val `lambda$1201691876`: @Composable RowScope.() -> Unit = { 
        Text("同意")
    }

    // 不同意
    internal val `lambda$_1602706715`: @Composable RowScope.() -> Unit = { 
        Text("不同意")
    }

    // 稍后登录？
    internal val `lambda$_1464226556`: @Composable () -> Unit = { 
        Text("稍后登录？")
    }

    // 学校数据不会同步，仍可使用本地课表、天气、用电与快捷入口。
    internal val `lambda$26342149`: @Composable () -> Unit = { 
        Text("学校数据不会同步，仍可使用本地课表、天气、用电与快捷入口。")
    }

    // 稍后处理
    internal val `lambda$786365059`: @Composable RowScope.() -> Unit = { 
        Text("稍后处理")
    }

    // 返回填写
    internal val `lambda$_2018033532`: @Composable RowScope.() -> Unit = { 
        Text("返回填写")
    }
}
