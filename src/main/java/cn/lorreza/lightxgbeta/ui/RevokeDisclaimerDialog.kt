package cn.lorreza.lightxgbeta.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * The error colour flags the irreversible action, and a 26sp lineHeight keeps wrapped 20sp lines
 * apart.
 */
val revokeConfirmText: @Composable () -> Unit = {
    Text(
        text = "确定要撤销免责声明认定吗",
        color = MaterialTheme.colorScheme.error,
        fontSize = 20.sp,
        lineHeight = 26.sp,
    )
}

/**
 * This text promises that the app closes and returns to onboarding, so keep it in step with what
 * revoking does.
 */
val revokeDetailText: @Composable () -> Unit = {
    Text(
        "这将强制删除本 App 的所有应用数据，包括全部账号及登录状态、密码、API Key、设置、课表、学习通待办与历史、AI 对话、壁纸、缓存，以及免责声明同意记录。\n" +
            "\n" +
            "操作无法撤销。清除后 App 将关闭，再次打开会回到首次引导，需要重新选择是否同意免责声明。\n" +
            "\n" +
            "已导出、分享或保存到公共下载目录的文件，以及其他 App 和第三方平台上的数据，不属于系统清除应用数据的范围。",
    )
}

val cancelButton: @Composable RowScope.() -> Unit = { Text("取消") }
