package cn.lorreza.lightxgbeta.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Both callbacks default to no-ops, and AlertDialog never hides itself, so the dialog stays shown
 * until the caller stops composing it.
 */
@Composable
private fun CopiedSpecialDialog(
    stage: Int,
    text: String,
    onSelect: (String) -> Unit,
    onConfirm: () -> Unit = {},
    onDismiss: () -> Unit = {},
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("抓到你了") },
        text = {
            // The dialog body depends on the stage; unknown stages show the plain text.
            when (stage) {
                2 -> {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text("准备好了！不妨到各个页面逛一逛，熟悉一下 App 能帮你做什么。")
                        Text(
                            "当下：查看今日课程、天气和寝室用电。\n" +
                                "学业：浏览课表，查询成绩和考试安排。\n" +
                                "生活：试试校园快捷入口和“吃什么”。\n" +
                                "设置：调整外观、通知和常用功能。"
                        )
                        Text(
                            "暂时没配置的内容，也可以之后再到设置里补全。",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                4 -> {
                    // Capping the height at 380dp and scrolling keeps a long body from pushing the
                    // confirm button off screen.
                    Column(
                        modifier = Modifier
                            .heightIn(max = 380.dp)
                            .verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                    ) {
                        Text("下周课表有新安排，记得提前准备。")
                        Text(
                            "示例课程\n11月9日 星期一 · 第1—2节 · 08:20—09:55\n" +
                                "教师：示例教师\n地点：示例教学楼101\n开课周次：8—11周"
                        )
                    }
                }
                16 -> {
                    // Same cap-and-scroll rule as stage 4, with a lower 300dp limit.
                    Column(modifier = Modifier.heightIn(max = 300.dp).verticalScroll(rememberScrollState())) {
                        Text("下载数据与手动编辑不同，选择前不会覆盖。")
                        Text(
                            "学校：示例课程 周1 第1—2节 示例教室101",
                            modifier = Modifier.padding(top = 8.dp),
                        )
                        Text(
                            "当前：示例课程 周1 第1—2节 示例教室202",
                            modifier = Modifier.padding(top = 8.dp),
                        )
                    }
                }
                // Each option reports its value through onSelect and then calls onDismiss, so
                // picking one closes the dialog without onConfirm ever running.
                18 -> {
                    Column {
                        listOf("示例课程甲", "示例课程乙").forEach { option ->
                            TextButton(onClick = {
                                onSelect(option)
                                onDismiss()
                            }) {
                                Text(option)
                            }
                        }
                    }
                }
                9 -> {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text("继续登录需要你阅读并同意学习通的以下协议。账号密码用于在官方网页中登录，并加密保存在本机。")
                        // Unlike stage 18, tapping a label only reports it through onSelect and
                        // leaves the dialog open, so the user can still confirm afterwards.
                        listOf("《学习通隐私政策》", "《学习通用户协议》").forEach { label ->
                            Text(
                                text = label,
                                modifier = Modifier
                                    .clickable { onSelect(label) }
                                    .padding(vertical = 4.dp),
                                color = MaterialTheme.colorScheme.primary,
                            )
                        }
                        Text(
                            "同意后会记住你的选择，以后登录默认勾选官网协议框，不再重复询问。",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                else -> Text(text)
            }
        },
        confirmButton = {
            TextButton(onClick = { onConfirm() }) {
                // Labels are mapped apart from the body: stage 1 has its own label but shows the
                // plain text body, and unlisted stages fall back to "继续".
                Text(when (stage) {
                    1 -> "先逛逛"
                    2 -> "继续"
                    4 -> "我知道了"
                    9 -> "同意继续"
                    18 -> "确定"
                    16 -> "好"
                    else -> "继续"
                })
            }
        },
    )
}
