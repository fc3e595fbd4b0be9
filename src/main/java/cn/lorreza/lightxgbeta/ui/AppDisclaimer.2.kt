package cn.lorreza.lightxgbeta.ui

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * 免责弹窗。关闭弹窗等同拒绝（保存中除外），后续动作由调用方决定。
 * 只有滚动到底部后才允许同意。
 */
@Composable
fun AppDisclaimerDialog(
    saving: Boolean,
    agree: () -> Unit,
    disagree: () -> Unit,
    feedback: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    val scrollState = rememberScrollState()
    // Set from onSizeChanged so the bottom check cannot pass before the column has been laid out
    // with a non-zero height.
    var viewportReady by remember { mutableStateOf(false) }
    var reachedBottom by remember { mutableStateOf(false) }
    // Re-runs whenever the scroll position or range changes. If the text fits without scrolling,
    // maxValue is 0 and value is 0, so agreeing is allowed as soon as the viewport has a height.
    LaunchedEffect(viewportReady, scrollState.value, scrollState.maxValue) {
        // maxValue 为 Int.MAX_VALUE 时尚未完成测量
        if (
            viewportReady &&
            scrollState.maxValue != Int.MAX_VALUE &&
            scrollState.value >= scrollState.maxValue
        ) {
            // Latches: nothing sets it back to false, so scrolling up again keeps the agree button
            // enabled.
            reachedBottom = true
        }
    }
    // Dismissing counts as refusal, except while saving, when it is ignored so the save is not cut
    // short.
    CampusAlertDialog(
        onDismissRequest = { if (!saving) disagree() },
        title = { Text("使用须知", fontWeight = FontWeight.Bold) },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 380.dp)
                    .onSizeChanged { viewportReady = it.height > 0 }
                    .verticalScroll(scrollState),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    "第 1 版 · 2026-11-01",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
                Text("请完整阅读并滑动到底部后再选择同意。拒绝后可退出，下次打开仍可重新选择。")
                for ((heading, body) in AppDisclaimer.sections) {
                    Text(heading, fontWeight = FontWeight.SemiBold)
                    Text(body, style = MaterialTheme.typography.bodyMedium)
                }
                TextButton(
                    onClick = {
                        if (feedback != null) {
                            // A caller-supplied handler replaces the default link entirely.
                            feedback()
                        } else {
                            // If no activity can handle the link, a toast is shown instead of
                            // letting the click crash the dialog.
                            try {
                                context.startActivity(
                                    Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse(
                                            "https://feedback.example/issues"
                                        )
                                    )
                                )
                            } catch (e: Throwable) {
                                Toast.makeText(
                                    context,
                                    "无法打开反馈页面，请确认浏览器可用",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    },
                    content = { Text("有疑问？提功能建议 / 上报 bug") }
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = { if (reachedBottom && !saving) agree() },
                enabled = reachedBottom && !saving
            ) {
                // The label shows progress while saving; both buttons stay disabled until it
                // finishes.
                Text(if (saving) "正在保存…" else "同意")
            }
        },
        dismissButton = {
            TextButton(
                onClick = disagree,
                enabled = !saving,
                content = { Text("拒绝") }
            )
        }
    )
}
