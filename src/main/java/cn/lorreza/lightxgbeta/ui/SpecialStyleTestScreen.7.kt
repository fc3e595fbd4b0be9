package cn.lorreza.lightxgbeta.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.delay

// Dismiss-side buttons of the copied special dialog; id 14 gets an extra "do not remind" action.
@Composable
private fun copiedSpecialDialogContent(id: Int, onFinish: (String) -> Unit, onDismiss: () -> Unit) {
    if (id == 14) {
        Row {
            TextButton(onClick = onDismiss) { Text("我知道了") }
            TextButton(
                onClick = remember(onFinish, onDismiss) {
                    { copiedSpecialDialogFinish(onFinish, onDismiss, "不再提醒") }
                },
            ) { Text("忽略") }
        }
    } else {
        TextButton(
            onClick = remember(id, onFinish, onDismiss) {
                { copiedSpecialDialogClick(id, onDismiss, onFinish) }
            },
        ) { copiedSpecialDialogLabel(id) }
    }
}

/**
 * Only ids 7 and 21 report a result string; every other id just dismisses.
 */
private fun copiedSpecialDialogClick(id: Int, onDone: () -> Unit, onFinish: (String) -> Unit) {
    when (id) {
        7 -> copiedSpecialDialogFinish(onFinish, onDone, "退出App")
        21 -> copiedSpecialDialogFinish(onFinish, onDone, "打开系统默认浏览器")
        else -> onDone()
    }
}

@Composable
private fun RowScope.copiedSpecialDialogLabel(id: Int) {
    // Ids without their own label fall back to "取消".
    Text(
        when (id) {
            3 -> "稍等"
            5 -> "不用了"
            7, 9 -> "不同意"
            12 -> "返回填写"
            16 -> "保留手动编辑"
            21 -> "打开系统默认浏览器"
            else -> "取消"
        },
    )
}

@Composable
private fun NativeStylePreview(
    id: Int,
    close: () -> Unit,
    select: (Int) -> Unit,
    simulate: (String) -> Unit,
) {
    val context = LocalContext.current
    val primaryArgb = MaterialTheme.colorScheme.primary.toArgb()
    val registerPreview = remember(id, context, primaryArgb, close, select, simulate) {
        { scope: DisposableEffectScope ->
            nativeStylePreviewEffect(context, id, primaryArgb, close, select, simulate, scope)
        }
    }
    // Only id and context restart this effect; a newer registerPreview built for other changed
    // values is not run until one of those two changes.
    DisposableEffect(id, context, registerPreview)
    // Download (50) and speed test (51) previews finish on their own after a short delay.
    if (id == 50 || id == 51) {
        // Keyed on id, so switching previews restarts the 2500 ms wait, and leaving composition
        // cancels it before simulate or close runs.
        LaunchedEffect(id) {
            delay(2500)
            // For example, id 51 reports "测速完成" and id 50 reports "下载完成".
            simulate((if (id == 51) "测速" else "下载") + "完成")
            close()
        }
    }
}
