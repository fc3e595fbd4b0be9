/*
 * Shows a confirmation dialog that, after a five-second countdown, asks the system to clear all of
 * the app's user data. RevokeDisclaimerDialog builds the clear and failure actions from the
 * repository. RevokeDisclaimerContent owns the countdown and a clearing flag that locks the dialog
 * while the request runs.
 */
package cn.lorreza.lightxgbeta.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import android.app.ActivityManager
import android.os.SystemClock
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import cn.lorreza.lightxgbeta.data.CampusRepository
import kotlinx.coroutines.delay

val revokeConfirmText: @Composable () -> Unit = {
    Text(
        text = "确定要撤销免责声明认定吗",
        color = MaterialTheme.colorScheme.error,
        fontSize = 20.sp,
        lineHeight = 26.sp,
    )
}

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

@Composable
fun RevokeDisclaimerDialog(repo: CampusRepository, dismiss: () -> Unit) {
    // Remembered per repo, this returns true only when ActivityManager is available and
    // clearApplicationUserData reports success; any exception counts as failure.
    val clear = remember(repo) {
        {
            runCatching {
                repo.context.getSystemService(ActivityManager::class.java)
                    ?.clearApplicationUserData() == true
            }.getOrDefault(false)
        }
    }
    val failed = remember(repo) {
        { repo.tell("系统未能清除应用数据，请在系统应用信息中手动清除存储空间") }
    }
    RevokeDisclaimerContent(dismiss, clear, failed)
}

@Composable
fun RevokeDisclaimerContent(dismiss: () -> Unit, clear: () -> Boolean, failed: () -> Unit) {
    // The unlock time is fixed once on elapsedRealtime, so wall-clock changes don't affect it and
    // recomposition doesn't restart the countdown.
    val confirmAfter = remember { SystemClock.elapsedRealtime() + 5000L }
    var seconds by remember { mutableIntStateOf(5) }
    var clearing by remember { mutableStateOf(false) }
    // Counts down the remaining whole seconds until the confirm button unlocks.
    LaunchedEffect(confirmAfter) {
        while (true) {
            val remaining = (confirmAfter - SystemClock.elapsedRealtime()).coerceAtLeast(0L)
            // Rounding up to whole seconds: 4200 ms left shows 5 and sleeps 1000 ms, then 3200 ms
            // shows 4, and so on until 200 ms shows 1. A 200 ms sleep then reaches 0 and ends the
            // loop.
            seconds = ((remaining + 999L) / 1000L).toInt()
            if (remaining == 0L) break
            delay(remaining.coerceAtMost(1000L))
        }
    }
    // Back presses, outside taps and Cancel are ignored while clearing, so the dialog can't vanish
    // in the middle of the request.
    CampusAlertDialog(
        onDismissRequest = { if (!clearing) dismiss() },
        title = { Text("撤销隐私协议") },
        text = {
            Text(
                "当前版本没有可回退的离线数据。确认后将清除本应用在此设备上的账号缓存与本地设置，" +
                        "并退出到同意页；你可以重新阅读隐私说明再决定是否继续使用。",
            )
        },
        confirmButton = {
            Button(
                onClick = {
                    if (!clearing && SystemClock.elapsedRealtime() >= confirmAfter) {
                        // The handler rechecks the clock and clearing in addition to enabled. On
                        // success clearing stays true and the dialog stays locked, while a false
                        // result unlocks it and shows the manual-clear hint.
                        clearing = true
                        if (!clear()) {
                            clearing = false
                            failed()
                        }
                    }
                },
                enabled = seconds == 0 && !clearing,
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.error,
                    contentColor = MaterialTheme.colorScheme.onError,
                    disabledContainerColor = MaterialTheme.colorScheme.error.copy(alpha = 0.12f),
                    disabledContentColor = MaterialTheme.colorScheme.error.copy(alpha = 0.38f),
                ),
            ) {
                Text(
                    when {
                        clearing -> "正在清除…"
                        seconds > 0 -> "确定（${seconds}秒）"
                        else -> "确定"
                    },
                )
            }
        },
        dismissButton = { TextButton(onClick = dismiss, enabled = !clearing) { Text("取消") } },
    )
}
