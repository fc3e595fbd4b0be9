package cn.lorreza.lightxgbeta.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

// Entry that asks to open the named item.
@Composable
private fun CopiedSpecialOpenEntry(
    name: String,
    onCopy: (String) -> Unit,
) {
    TextButton(onClick = { onCopy("打开$name") }) { Text(name) }
}

// Selectable classroom entry; choosing it finishes the dialog.
@Composable
private fun CopiedSpecialClassroomOption(
    name: String,
    onCopy: (String) -> Unit,
    onDone: () -> Unit,
) {
    TextButton(
        onClick = {
            copiedSpecialDialogFinish(onCopy, onDone, "选择$name")
        },
    ) { Text("$name · 示例教室") }
}

@Composable
private fun CopiedSpecialDialogContent(
    stage: Int,
    onStageChange: (Int) -> Unit,
    onCopy: (String) -> Unit,
    onDone: () -> Unit,
) {
    // Only stage 10 gets this row. The left button copies without finishing, and "关闭" calls onDone
    // without copying anything.
    if (stage == 10) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = { onCopy("复制错误信息") }) { Text("复制错误信息") }
            Row {
                TextButton(onClick = onDone) { Text("关闭") }
                TextButton(
                    onClick = {
                        copiedSpecialDialogFinish(onCopy, onDone, "打开人工验证页面")
                    },
                ) { Text("打开人工验证页面") }
            }
        }
    } else {
        TextButton(
            onClick = {
                when (stage) {
                    // Stages 2, 17, 18 and 21 finish without calling onCopy.
                    2 -> onDone()
                    3 -> copiedSpecialDialogFinish(onCopy, onDone, "进入自定义快捷键设置")
                    // Stage 4 keeps the dialog open and moves it to stage 5.
                    4 -> onStageChange(5)
                    7 -> copiedSpecialDialogFinish(onCopy, onDone, "同意并继续引导")
                    17, 18, 21 -> onDone()
                    else -> copiedSpecialDialogFinish(onCopy, onDone, "确认当前测试操作")
                }
            },
        ) {
            // The label is picked separately from the action. Stages missing from the action list,
            // such as 9 or 13, copy "确认当前测试操作" whatever their label says.
            Text(
                when (stage) {
                    2 -> "好的，去逛逛"
                    3 -> "试试"
                    21, 19, 20, 5 -> "好的"
                    4 -> "好的，我知道了"
                    7 -> "同意"
                    9 -> "同意并继续登录"
                    12 -> "稍后处理"
                    13 -> "移除"
                    14 -> "继续"
                    16 -> "采用学校数据"
                    17 -> "保留数据，稍后处理"
                    18 -> "关闭"
                    else -> "确定"
                }
            )
        }
    }
}
