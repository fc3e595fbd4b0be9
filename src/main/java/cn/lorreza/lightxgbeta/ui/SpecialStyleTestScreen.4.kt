package cn.lorreza.lightxgbeta.ui

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
private fun CopiedSpecialDialog(id: Int, onClose: () -> Unit, onSelect: (Int) -> Unit, onSimulate: (String) -> Unit) {
    // Reports the simulated action, then closes the dialog.
    fun finish(text: String) {
        // onSimulate always runs before onClose, so the callback gets the text while the dialog is
        // still open.
        onSimulate(text)
        onClose()
    }

    // Ids without a fixed title use specialStyleNames, counting from 1. Such an id must be in
    // 1..specialStyleNames.size or the lookup throws.
    val desc = when (id) {
        13 -> "移除功能"
        19, 20 -> "确认账号操作"
        10 -> "学习通需要人工访问验证"
        21 -> "已复制作业的链接"
        else -> specialStyleNames[id - 1]
    }

    // Ids not listed get an empty body, so only the title and buttons show.
    val body = when (id) {
        3 -> "你可以到设置里面更改它在单击/双击/长按下执行的不同动作，甚至可以用它直接启动游戏。\n\n当前默认的设置为：\n单击-打开信工签到\n双击-打开学习通\n长按-使用快捷AI\n\n长按需要按住 2 秒。"
        5 -> "11月9日 星期一 的第一节课由 13:30 提前到 08:20：示例课程。\n\n将向系统闹钟传入提前40分钟的 07:40，请求显示设置界面。部分系统可能直接创建或启用闹钟，请核对目标日期并确认，避免误设成明天或每周重复。\n\n如果以后在系统时钟中新建闹钟，默认时间一直停留在本次预设时间，可先将系统时钟应用停止运行一次，再重新打开，尝试恢复正常。"
        7 -> "继续使用需同意上述基本使用说明。选择“同意”后继续引导；再次选择“不同意”将退出 App。拒绝记录不会保存，下次打开时你可以重新选择。"
        10 -> "平台要求完成访问验证，这不代表账号密码失效。请在网页中按平台提示完成操作。选择稍后后，自动更新至少等待12小时再尝试。"
        17 -> "本地加密数据无法读取。可能是设备密钥失效或密文损坏；原数据已保留。可稍后重试，或明确清除本地数据后重新配置。"
        12 -> "学校数据不会同步，仍可使用本地课表、天气、用电与快捷入口。"
        13 -> "移除后，可点击生活页下方的“+”重新添加。桌面小组件和快捷键保持保留。"
        14 -> "外部链接可能打开敏感业务页面，请确认来源与目标应用。导入不会自动执行链接。\n示例快捷功能\nexample.preview.app\n仅打开App"
        // Ids 19 and 20 share the same second paragraph, so an edit to one copy should be made to
        // both.
        19 -> "开启本地课表模式后，将不再使用数字信工课表。" + "\n\n学习通需要依靠数字信工课表区分本学期课程和历史课程。继续后，将退出本机所有已保存的学习通账号，并清除登录信息、课程信息、待办与历史缓存；相关同步和提醒也会停用。以后需要重新登录并同步。"
        20 -> "退出将清除该账号的本机凭据和学业缓存；背景、Key、寝室和 AI 记录保留。" + "\n\n学习通需要依靠数字信工课表区分本学期课程和历史课程。继续后，将退出本机所有已保存的学习通账号，并清除登录信息、课程信息、待办与历史缓存；相关同步和提醒也会停用。以后需要重新登录并同步。"
        21 -> "建议在电脑或者手机浏览器上打开，这样可以减少本App对文件读取权限的申请，更有利于实现全线最小化保护用户隐私。"
        else -> ""
    }

    // Dismissing from outside the buttons calls onClose alone, so nothing reaches onSimulate.
    CampusAlertDialog(
        onDismissRequest = onClose,
        title = { Text(desc) },
        text = {
            Text(body)
        },
        confirmButton = {
            Button(
                onClick = {
                    when (id) {
                        13 -> {
                            finish("ff")
                        }
                        20 -> {
                            finish("退出当前登录")
                        }
                        19 -> {
                            finish("确认收信箱")
                        }
                        21-> {
                            finish("在电脑HTML文件打开")
                        }
                        8 -> {
                            finish("管理/测试")
                        }
                        12 -> {
                            finish("启用")
                        }
                        17 -> {
                            finish("等待")
                        }
                        10 -> {
                            finish("选择稍后")
                        }
                        7 -> {
                            // Id 7 reports selection 0 before the simulated text and the close, so
                            // the receiver sees the choice first.
                            onSelect(0)
                            finish("已同意免责与隐私说明")
                        }
                        16, 15 -> {
                            finish("升级")
                        }
                        5 -> {
                            // Id 5 only closes, and nothing is passed to onSimulate.
                            onClose()
                        }
                        else -> {
                            finish("启动")
                        }
                    }
                }
            ) {
                Text(
                    when (id) {
                        5 -> "跳转到系统闹钟"
                        9 -> "“今后不再提示”是指仅对本次行为今后不再提示"
                        10 -> "稍后"
                        8 -> "管理"
                        13 -> "移除"
                        7 -> "同意"
                        21 -> "在电脑打开"
                        16, 15 -> "升级"
                        18 -> "登录"
                        19, 20 -> "确认"
                        else -> "启动"
                    }
                )
            }
        },
        // Dialogs 2, 4, 10, 17 and 18 have no dismiss button.
        dismissButton = when (id) {
            2, 4, 10, 17, 18 -> null
            else -> ({
                TextButton(
                    onClick = {
                        when (id) {
                            7 -> {
                                finish("已拒绝免责与隐私说明")
                            }
                            13 -> {
                                finish("移除")
                            }
                            19, 20 -> {
                                finish("取消")
                            }
                            12 -> {
                                finish("仍使用")
                            }
                            21-> {
                                // Id 21 closes without reporting, unlike every other dismiss
                                // action.
                                onClose()
                            }
                            8 -> {
                                finish("忽略")
                            }
                            else -> {
                                // Every id without its own case, including 9, reports this same
                                // text.
                                finish("已完成")
                            }
                        }
                    }
                ) { Text(
                    when (id) {
                        9 -> "今后不再提示"
                        8 -> "取消自动备份"
                        7 -> "不同意"
                        13 -> "移除"
                        21 -> "好"
                        12 -> "仍使用"
                        19, 20 -> "不开启"
                        else -> "完成"
                    }
                ) }
            })
        }
    )
}
