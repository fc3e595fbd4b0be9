package cn.lorreza.lightxgbeta.ui

import android.app.ActivityManager
import android.os.SystemClock
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import cn.lorreza.lightxgbeta.data.CampusRepository
import kotlinx.coroutines.delay

@Composable
fun RevokeDisclaimerDialog(repo: CampusRepository, dismiss: () -> Unit) {
    val clear = remember(repo) {
        {
            // Any exception from the system call counts as failure, as does a missing service;
            // both yield false.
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
    // The deadline is fixed once per dialog on the monotonic clock, so recomposition or wall-clock
    // changes cannot shorten the wait.
    val confirmAfter = remember { SystemClock.elapsedRealtime() + 5000L }
    var seconds by remember { mutableIntStateOf(5) }
    var clearing by remember { mutableStateOf(false) }
    // Counts down the remaining whole seconds until the confirm button unlocks.
    LaunchedEffect(confirmAfter) {
        while (true) {
            val remaining = (confirmAfter - SystemClock.elapsedRealtime()).coerceAtLeast(0L)
            // Rounds up: 4001 ms left shows 5 and 1 ms shows 1, so the label reaches 0 only at the
            // deadline.
            seconds = ((remaining + 999L) / 1000L).toInt()
            if (remaining == 0L) break
            // Each wait is capped at one second so the label ticks every second; the last wait is
            // the exact remainder.
            delay(remaining.coerceAtMost(1000L))
        }
    }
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
                        // Set before clear() so both buttons and dismissal stay blocked during the
                        // call; it is reset only on failure, so the user can retry.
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
