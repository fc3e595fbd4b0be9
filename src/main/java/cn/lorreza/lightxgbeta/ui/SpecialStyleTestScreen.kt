/*
 * Builds a developer-only screen that lists special dialog styles and a six-step new-user guide,
 * and opens a mock of whichever entry is tapped. The whole screen is driven by one nullable Int.
 * List entries set 1..26 for dialogs and 100..105 for guide steps. The `when` after the list sends
 * that value to a Compose dialog, to a platform android.app.AlertDialog built inside a
 * DisposableEffect, or to the full-screen guide. Preview actions either report a message through a
 * simulate callback, which the screen turns into a Toast, or just close the preview by setting the
 * selection back to null. The guide keeps its step, form fields and nested dialog stage in
 * remembered states, which are passed down to its content and to small setter helpers.
 */
package cn.lorreza.lightxgbeta.ui

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import cn.lorreza.lightxgbeta.update.Announcement
import cn.lorreza.lightxgbeta.update.AnnouncementButton
import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import androidx.compose.material3.Button
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.graphics.toArgb
import kotlinx.coroutines.delay
import android.app.Activity
import android.app.AlertDialog
import android.view.LayoutInflater
import android.widget.ProgressBar
import android.widget.TextView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.window.DialogProperties
import cn.lorreza.lightxgbeta.R
import cn.lorreza.lightxgbeta.update.UpdateDialogBounds
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.sp
import androidx.compose.ui.res.stringResource
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

/**
 * Order matters: entry at index n gets dialog id n + 1. SpecialStyleTestScreen routes on that id,
 * and CopiedSpecialDialog falls back to specialStyleNames[id - 1] for its title. With 26 entries
 * the ids run 1..26; for example the last entry, index 25, becomes id 26, the announcement branch.
 */
private val specialStyleNames = listOf(
    "小橙子在此",
    "欢迎来到 LightXG",
    "这是快捷键",
    "下周有新课程开设",
    "要不要设一个闹钟？",
    "App使用免责声明",
    "不同意将无法使用本App",
    "撤销免责声明认定",
    "登录学习通前请确认",
    "学习通登录／人工验证提示",
    "学习通网页提示",
    "稍后登录？",
    "首次移除功能说明",
    "外部 AppLink 风险提示",
    "添加桌面小组件说明",
    "课表发生变化",
    "本地加密数据需要处理",
    "此时段有多门课程",
    "开启本地课表模式的关联警告",
    "退出数字信工账号的关联警告",
    "已复制作业／考试的链接",
    "发现新版本",
    "使用移动流量测速",
    "移动网络下载确认",
    "安装更新权限说明",
    "开屏公告"
)

/**
 * Six guide titles, indexed by guide step 0..5. Tapping entry i selects 100 + i, and
 * GuideStylePreviewContent shows guideStyleNames[step] as the page title, so the step must stay
 * inside 0..5.
 */
private val guideStyleNames = listOf(
    "校园，轻一点",
    "连接数字信工",
    "登录学习通账号",
    "由你决定权限",
    "你的寝室",
    "准备好了"
)

/**
 * backgroundPath, backgroundCrop and dark are only forwarded to the guide preview; the dialog
 * previews ignore them.
 */
@Composable
fun SpecialStyleTestScreen(enabled: Boolean, backgroundPath: String, backgroundCrop: Float, dark: Boolean) {
    // Returns before any state is remembered, so a disabled screen composes nothing but the
    // notice.
    if (!enabled) { Text("请先开启开发者模式"); return }
    // null means no preview is open; 1..26 picks a dialog, 100 and up picks a guide step. Native
    // previews can also push 50 or 51 through their select callback.
    var selected by remember { mutableStateOf<Int?>(null) }
    val context = LocalContext.current

    // Preview actions only show a toast instead of performing them
    fun simulate(message: String) {
        // Local helper so every preview reports through the same short Toast with the screen's
        // context.
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    // The list can be taller than the screen, so the column scrolls; the preview dialogs are
    // composed after it and sit above it.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Title("特殊界面样式测试")
        Text("仅预览，使用虚构示例。不联网、不写入数据、不复制到剪贴板、不启动其他应用，也不消耗真实首次提示记录。", style = MaterialTheme.typography.bodySmall)

        Text("特殊弹窗 · ${specialStyleNames.size} 类", fontWeight = FontWeight.SemiBold)
        // index + 1 makes dialog ids one-based, matching the ids in the routing `when` below and
        // in CopiedSpecialDialog.
        specialStyleNames.forEachIndexed { index, name ->
            GlassCard(Modifier.fillMaxWidth(), padding = 8.dp) { TextButton(onClick = { selected = index + 1 }) { Text(name) } }
        }

        Text("新用户引导 · 6 个步骤", fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 8.dp))
        // Offsetting by 100 keeps guide ids clear of the dialog ids 1..26, so the single `i >=
        // 100` check can recognise them.
        guideStyleNames.forEachIndexed { index, name ->
            GlassCard(Modifier.fillMaxWidth(), padding = 8.dp) { TextButton(onClick = { selected = 100 + index }) { Text(name) } }
        }

        Spacer(Modifier.height(32.dp))
    }

    // key(i) gives each selected id a fresh composition. Switching ids disposes the old preview,
    // including any platform dialog and its pending LaunchedEffect, and resets remembered guide
    // state instead of reusing it.
    selected?.let { i ->
        key(i) {
            // Branch order matters: the guide range is tested first, then the native ids, then
            // single ids. Anything left, namely 2, 3, 4, 5, 7, 9, 10, 12, 13, 14 and 16 to 21,
            // reaches CopiedSpecialDialog.
            when {
                i >= 100 -> GuideStylePreview(i - 100, backgroundPath, backgroundCrop, dark, { selected = null }) { simulate(it) }
                // 50 and 51 are not list entries. They arrive only when a native preview calls
                // select, for example the speed-test dialog 23 choosing 51. That swaps one
                // platform dialog for the next.
                i in listOf(11, 22, 23, 24, 25, 50, 51) -> NativeStylePreview(i, { selected = null }, { selected = it }) { simulate(it) }
                // Every button of this dialog ends with the selection cleared; only the view
                // action also shows a Toast.
                i == 1 -> SelfPromotionDialog(dismiss = { selected = null }, decline = { selected = null }, view = { simulate("GitHub"); selected = null })
                // saving = false keeps the disclaimer dialog in its idle look; feedback shows a
                // Toast and closes, disagree closes silently.
                i == 6 -> AppDisclaimerDialog(saving = false, feedback = { simulate("检测更新"); selected = null }, disagree = { selected = null }, agree = { simulate("我已阅读并同意") })
                // The clear callback must return a Boolean; returning true after the Toast reports
                // the action as handled.
                i == 8 -> RevokeDisclaimerContent(dismiss = { selected = null }, clear = { simulate("撤销"); selected = null; true }, failed = {})
                // Builds a sample Announcement whose time window spans the current date and whose
                // three buttons cover the dismiss and open_page kinds. Any button press reports
                // the same message and closes.
                i == 26 -> {
                    val item = Announcement(
                        revision = 1L, enabled = true, id = "preview-only", title = "欢迎体验新功能",
                        content = "这是一条样式测试公告。\n\n正文较长时可以滚动查看，底部按钮保持可见。所有操作都只模拟，不会写入阅读记录或执行跳转。",
                        startAt = "2020-01-01T00:00:00+08:00", endAt = "2099-01-01T00:00:00+08:00",
                        buttons = listOf(
                            AnnouncementButton("稍后再看", "dismiss"),
                            AnnouncementButton("查看教程", "open_page", "help:app-icons"),
                            AnnouncementButton("去设置", "open_page", "display"),
                        ),
                    )
                    AnnouncementDialog(item, busy = false, dismiss = { selected = null }, action = { simulate("公告按钮"); selected = null })
                }
                // The trailing lambda supplies an extra sample button built with the package's own
                // Button and glass atlases, not the material3 Button imported above.
                i == 15 -> WidgetHelpContent(manufacturer = "小米", dismiss = { selected = null }, add = { simulate("了解更多"); selected = null }) { cn.lorreza.lightxgbeta.ui.Button({ simulate("示例按钮") }, wallpaper = rememberGlassAtlases(false)) { Text("示例按钮") } }
                else -> CopiedSpecialDialog(i, { selected = null }, { selected = it }) { simulate(it) }
            }
        }
    }
}

/**
 * Plain read of the nullable selection value.
 */
private fun currentStep(state: MutableState<Int?>): Int? = state.value

/**
 * Wraps the message so the Toast makes clear that nothing real was run; for example "清除应用数据" is
 * shown between the simulated prefix and suffix.
 */
private fun simulateAction(context: Context, message: String) {
    Toast.makeText(context, "模拟：$message（未执行真实操作）", Toast.LENGTH_SHORT).show()
}

/**
 * A settings row whose click advances stepState by one through nextStep.
 */
@Composable
fun ColumnScope.stepRow(title: String, step: Int, stepState: MutableState<Int?>) {
    SettingRow(
        title = title,
        onClick = { nextStep(step, stepState) }
    )
}

/**
 * Writes current + 1 into the shared selection; for example current 3 gives 4, which the screen
 * opens as dialog id 4.
 */
fun nextStep(current: Int, stepState: MutableState<Int?>) {
    setStep(stepState, current + 1)
}

/**
 * The title shows a one-based number, so step 0 reads as step 1. The click stores step + 100, the
 * guide range of the screen's selection.
 */
@Composable
fun ColumnScope.numberedStepRow(step: Int, title: String, stepState: MutableState<Int?>) {
    SettingRow(
        title = "第${step + 1}步 · $title",
        onClick = { stepPlus100(step, stepState) }
    )
}

/**
 * Maps a guide index onto the selection range; for example step 2 becomes 102, which opens
 * GuideStylePreview at step 2.
 */
fun stepPlus100(step: Int, stepState: MutableState<Int?>) {
    setStep(stepState, step + 100)
}

/**
 * A text button that only reports a simulated tutorial search through simulateAction.
 */
@Composable
fun simulateSearchButton(context: Context) {
    TextButton(onClick = { openSearchTutorial(context) }) {
        Text("App")
    }
}

fun openSearchTutorial(context: Context) {
    simulateAction(context, "搜索小米手机的小组件教程")
}

/**
 * Writing null closes whatever preview the selection had opened.
 */
private fun closeDialog(stepState: MutableState<Int?>) {
    setStep(stepState, null)
}

/**
 * Shows the simulated Toast first, then clears the selection, so each action helper below both
 * reports and closes in one call.
 */
private fun runAction(context: Context, stepState: MutableState<Int?>, message: String) {
    simulateAction(context, message)
    closeDialog(stepState)
}

/**
 * Both selectStep and selectStepFromList write the given id unchanged into the selection.
 */
fun selectStep(stepState: MutableState<Int?>, step: Int) {
    setStep(stepState, step)
}

fun selectStepFromList(stepState: MutableState<Int?>, step: Int) {
    setStep(stepState, step)
}

/**
 * Reports opening a sample profile page and closes the preview.
 */
fun openGithub(context: Context, stepState: MutableState<Int?>) {
    runAction(context, stepState, "打开示例工作室 GitHub 主页")
}

/**
 * Reports only; the selection is left unchanged, so the open preview stays up.
 */
fun openFeedback(context: Context) {
    simulateAction(context, "打开反馈页面")
}

// Always reports the click as handled.
fun clearAppData(context: Context, stepState: MutableState<Int?>): Boolean {
    // runAction clears the selection before the true is returned.
    runAction(context, stepState, "清除应用数据")
    return true
}

fun agreeAndContinue(context: Context, stepState: MutableState<Int?>) {
    runAction(context, stepState, "同意声明并继续引导")
}

/**
 * Selects id 7, which the screen routes to CopiedSpecialDialog.
 */
fun goToStepSeven(stepState: MutableState<Int?>) {
    setStep(stepState, 7)
}

fun addWidget(context: Context, stepState: MutableState<Int?>) {
    runAction(context, stepState, "添加桌面小组件")
}

/**
 * The Toast shows the pressed button's text, then the preview closes.
 */
fun onAnnouncementClick(context: Context, stepState: MutableState<Int?>, button: AnnouncementButton) {
    runAction(context, stepState, button.text)
}

/**
 * Does nothing; returns at once.
 */
fun noop() {
    return
}

/**
 * Composes one generic alert for the leftover ids. Title, body, button labels and button actions
 * are each picked by their own `when` on the same id. onSelect writes a new selection, and
 * onSimulate reports a message.
 */
@Composable
private fun CopiedSpecialDialog(id: Int, onClose: () -> Unit, onSelect: (Int) -> Unit, onSimulate: (String) -> Unit) {
    // Reports the simulated action, then closes the dialog.
    fun finish(text: String) {
        onSimulate(text)
        onClose()
    }

    // Ids 10, 13, 19, 20 and 21 get their own titles; every other id reads specialStyleNames[id -
    // 1]. For example id 12 takes index 11. An id outside 1..26 without an override would index
    // past the list.
    val desc = when (id) {
        13 -> "移除功能"
        19, 20 -> "确认账号操作"
        10 -> "学习通需要人工访问验证"
        21 -> "已复制作业的链接"
        else -> specialStyleNames[id - 1]
    }

    // Ids without a body, such as 2, 4, 9, 16 and 18, show an empty text.
    val body = when (id) {
        3 -> "你可以到设置里面更改它在单击/双击/长按下执行的不同动作，甚至可以用它直接启动游戏。\n\n当前默认的设置为：\n单击-打开信工签到\n双击-打开学习通\n长按-使用快捷AI\n\n长按需要按住 2 秒。"
        5 -> "11月9日 星期一 的第一节课由 13:30 提前到 08:20：示例课程。\n\n将向系统闹钟传入提前40分钟的 07:40，请求显示设置界面。部分系统可能直接创建或启用闹钟，请核对目标日期并确认，避免误设成明天或每周重复。\n\n如果以后在系统时钟中新建闹钟，默认时间一直停留在本次预设时间，可先将系统时钟应用停止运行一次，再重新打开，尝试恢复正常。"
        7 -> "继续使用需同意上述基本使用说明。选择“同意”后继续引导；再次选择“不同意”将退出 App。拒绝记录不会保存，下次打开时你可以重新选择。"
        10 -> "平台要求完成访问验证，这不代表账号密码失效。请在网页中按平台提示完成操作。选择稍后后，自动更新至少等待12小时再尝试。"
        17 -> "本地加密数据无法读取。可能是设备密钥失效或密文损坏；原数据已保留。可稍后重试，或明确清除本地数据后重新配置。"
        12 -> "学校数据不会同步，仍可使用本地课表、天气、用电与快捷入口。"
        13 -> "移除后，可点击生活页下方的“+”重新添加。桌面小组件和快捷键保持保留。"
        14 -> "外部链接可能打开敏感业务页面，请确认来源与目标应用。导入不会自动执行链接。\n示例快捷功能\nexample.preview.app\n仅打开App"
        19 -> "开启本地课表模式后，将不再使用数字信工课表。" + "\n\n学习通需要依靠数字信工课表区分本学期课程和历史课程。继续后，将退出本机所有已保存的学习通账号，并清除登录信息、课程信息、待办与历史缓存；相关同步和提醒也会停用。以后需要重新登录并同步。"
        20 -> "退出将清除该账号的本机凭据和学业缓存；背景、Key、寝室和 AI 记录保留。" + "\n\n学习通需要依靠数字信工课表区分本学期课程和历史课程。继续后，将退出本机所有已保存的学习通账号，并清除登录信息、课程信息、待办与历史缓存；相关同步和提醒也会停用。以后需要重新登录并同步。"
        21 -> "建议在电脑或者手机浏览器上打开，这样可以减少本App对文件读取权限的申请，更有利于实现全线最小化保护用户隐私。"
        else -> ""
    }

    // Dismissing by tapping outside or pressing back calls onClose directly, with no Toast.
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
                        // Each confirm case names the action it would run and then closes through
                        // finish; the Toast text differs from the button label, for example id 12
                        // shows "启用" for the button labelled "稍后".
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
                        // onSelect(0) writes 0 to the selection, then finish reports and onClose
                        // writes null, so the last write leaves no preview open.
                        7 -> {
                            onSelect(0)
                            finish("已同意免责与隐私说明")
                        }
                        16, 15 -> {
                            finish("升级")
                        }
                        // Id 5 only closes, without a Toast.
                        5 -> {
                            onClose()
                        }
                        else -> {
                            finish("启动")
                        }
                    }
                }
            ) {
                // Labels are chosen separately from the actions, so an id can have a custom label
                // but the generic action. Id 9 is one: its long label comes with the else action,
                // which shows "启动".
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
                            // Id 21's dismiss closes without a Toast; the other ids report before
                            // closing.
                            21-> {
                                onClose()
                            }
                            8 -> {
                                finish("忽略")
                            }
                            else -> {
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

/**
 * An overload with a fixed title. Its body is chosen by stage, and any stage without a custom body
 * shows text. Only the confirm button is drawn. In this file the guide calls it with stage 2 and
 * an empty text as its welcome dialog.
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
                // Stage 2 lists what each main tab offers; the passed text is ignored for this
                // stage.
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
                // Height is capped at 380 dp and the column scrolls, so a long schedule note
                // cannot push the button off screen.
                4 -> {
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
                // Shows the two conflicting sample entries, school data against the current entry,
                // inside a 300 dp scrollable area.
                16 -> {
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
                // Choosing an option reports it through onSelect and then calls onDismiss, so one
                // tap both records and closes.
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
                // Each agreement label is tappable and reports its own text through onSelect,
                // without closing the dialog.
                9 -> {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text("继续登录需要你阅读并同意学习通的以下协议。账号密码用于在官方网页中登录，并加密保存在本机。")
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

// Entry that asks to open the named item.
@Composable
private fun CopiedSpecialOpenEntry(
    name: String,
    onCopy: (String) -> Unit,
) {
    // Reports the name with a prefix; for example name "A" reports "打开A".
    TextButton(onClick = { onCopy("打开$name") }) { Text(name) }
}

// Selectable classroom entry; choosing it finishes the dialog.
@Composable
private fun CopiedSpecialClassroomOption(
    name: String,
    onCopy: (String) -> Unit,
    onDone: () -> Unit,
) {
    // The label appends a sample classroom suffix; the report uses the bare name with the "选择"
    // prefix.
    TextButton(
        onClick = {
            copiedSpecialDialogFinish(onCopy, onDone, "选择$name")
        },
    ) { Text("$name · 示例教室") }
}

/**
 * Draws the action row for a stage. Stage 10 gets three buttons, and every other stage gets a
 * single button whose action and label come from separate `when`s. For example stage 9 shows
 * "同意并继续登录" but takes the else action.
 */
@Composable
private fun CopiedSpecialDialogContent(
    stage: Int,
    onStageChange: (Int) -> Unit,
    onCopy: (String) -> Unit,
    onDone: () -> Unit,
) {
    // Stage 10 spreads copy-error on the left and close plus open-verification on the right; only
    // the verification button closes after reporting.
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
                    2 -> onDone()
                    3 -> copiedSpecialDialogFinish(onCopy, onDone, "进入自定义快捷键设置")
                    // Stage 4 moves the caller to stage 5 through onStageChange and neither
                    // reports nor closes.
                    4 -> onStageChange(5)
                    7 -> copiedSpecialDialogFinish(onCopy, onDone, "同意并继续引导")
                    // These stages close without a report, like stage 2.
                    17, 18, 21 -> onDone()
                    else -> copiedSpecialDialogFinish(onCopy, onDone, "确认当前测试操作")
                }
            },
        ) {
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

// Dismiss-side buttons of the copied special dialog; id 14 gets an extra "do not remind" action.
@Composable
private fun copiedSpecialDialogContent(id: Int, onFinish: (String) -> Unit, onDismiss: () -> Unit) {
    // Id 14 shows two buttons: the first only dismisses, and the second reports "不再提醒" and then
    // dismisses.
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
        // Every other id gets one button whose action is copiedSpecialDialogClick and whose label
        // comes from copiedSpecialDialogLabel. The remember key includes id, so a new id builds a
        // new lambda.
        TextButton(
            onClick = remember(id, onFinish, onDismiss) {
                { copiedSpecialDialogClick(id, onDismiss, onFinish) }
            },
        ) { copiedSpecialDialogLabel(id) }
    }
}

// Reports the simulated action, then closes the dialog.
private fun copiedSpecialDialogFinish(onFinish: (String) -> Unit, onDone: () -> Unit, text: String) {
    // The report goes out before the close callback, so the message is sent before the caller
    // clears its state.
    onFinish(text)
    onDone()
}

/**
 * Parameter order differs from copiedSpecialDialogFinish: onDone comes before onFinish here, and
 * they are passed back in that helper's order.
 */
private fun copiedSpecialDialogClick(id: Int, onDone: () -> Unit, onFinish: (String) -> Unit) {
    // Ids 7 and 21 report a message before closing; every other id only closes.
    when (id) {
        7 -> copiedSpecialDialogFinish(onFinish, onDone, "退出App")
        21 -> copiedSpecialDialogFinish(onFinish, onDone, "打开系统默认浏览器")
        else -> onDone()
    }
}

@Composable
private fun RowScope.copiedSpecialDialogLabel(id: Int) {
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

/**
 * Shows a platform AlertDialog for ids 11, 22 to 25, 50 and 51. The dialog is created in a
 * DisposableEffect, so it is shown after composition and dismissed when the id changes or the
 * preview leaves composition.
 */
@Composable
private fun NativeStylePreview(
    id: Int,
    close: () -> Unit,
    select: (Int) -> Unit,
    simulate: (String) -> Unit,
) {
    val context = LocalContext.current
    // Platform views take colour ints, so the theme's primary colour is converted once to ARGB for
    // the dialog buttons.
    val primaryArgb = MaterialTheme.colorScheme.primary.toArgb()
    // The remembered lambda has the shape of a DisposableEffect body, so it is passed as the
    // effect itself.
    val registerPreview = remember(id, context, primaryArgb, close, select, simulate) {
        { scope: DisposableEffectScope ->
            nativeStylePreviewDialogEffect(context, id, primaryArgb, close, select, simulate, scope)
        }
    }
    // Only id and context are keys, so the platform dialog is rebuilt only when one of them
    // changes, not on every recomposition.
    DisposableEffect(id, context, registerPreview)
    // Download (50) and speed test (51) previews finish on their own after a short delay.
    if (id == 50 || id == 51) {
        LaunchedEffect(id) {
            delay(2500)
            simulate((if (id == 51) "测速" else "下载") + "完成")
            close()
        }
    }
}

/**
 * Runs the optional cleanup from UpdateDialogBounds.attach before dismissing, so that cleanup runs
 * while the dialog is still showing.
 */
private fun nativeStylePreviewOnDispose(
    effect: (() -> Unit)?,
    dialog: AlertDialog
): DisposableEffectResult = object : DisposableEffectResult {
    override fun dispose() {
        effect?.invoke()
        dialog.dismiss()
    }
}

/**
 * Builds, shows and styles the platform dialog for one mode. colors is the primary ARGB. The Int
 * callback named simulate is the screen's select, and recordAction is the message callback. Mode
 * chains: 23 leads to 51 or 22, 22 leads to 24, and 24 leads to 25 by selecting a new id.
 */
private fun nativeStylePreviewDialogEffect(
    context: Context,
    mode: Int,
    colors: Int,
    close: () -> Unit,
    simulate: (Int) -> Unit,
    recordAction: (String) -> Unit,
    scope: DisposableEffectScope
): DisposableEffectResult {
    // One builder is configured per mode. create defers the final create() call to one shared
    // place, so the show and styling steps below run once for every mode.
    val dialog = AlertDialog.Builder(context)
    val create: () -> AlertDialog
    // Only modes 22, 50 and 51 use a custom view: 22 inflates the update layout and 50/51 the
    // progress layout. The null root means no parent is attached at inflation.
    val progressView = if (mode == 22 || mode == 50 || mode == 51) {
        LayoutInflater.from(context).inflate(
            if (mode == 22) R.layout.dialog_app_update else R.layout.dialog_update_progress,
            null
        )
    } else {
        null
    }
    when (mode) {
        11 -> {
            dialog
                .setTitle("学习通网页提示")
                .setMessage("这是示例网页确认提示，不加载真实网页。")
                .setPositiveButton("确定") { _, _ -> close() }
                .setNegativeButton("取消") { _, _ -> close() }
            create = { dialog.create() }
        }
        // Mode 22 has no title or builder buttons; its actions live in the inflated layout and are
        // wired further down.
        22 -> create = { dialog.setView(progressView).create() }
        23 -> {
            dialog
                .setTitle("使用移动流量测速")
                .setMessage("完整测速会分别下载两源的更新包，合计约两个安装包的流量，测试文件不会保存。是否继续？")
                .setPositiveButton("继续测速") { _, _ -> simulate(51) }
                .setNegativeButton("仅检查更新") { _, _ -> simulate(22) }
            create = { dialog.create() }
        }
        24 -> {
            dialog
                .setMessage(context.getString(R.string.update_mobile_data_confirm, "28.00 MB"))
                .setPositiveButton(R.string.update_mobile_data_continue) { _, _ -> simulate(25) }
                .setNegativeButton(R.string.permission_cancel) { _, _ -> close() }
            create = { dialog.create() }
        }
        50, 51 -> create = { dialog.setView(progressView).create() }
        else -> {
            dialog
                .setTitle(R.string.update_install_permission_title)
                .setMessage(R.string.update_install_permission_message)
                .setPositiveButton(R.string.go_to_settings) { _, _ ->
                    recordAction("打开系统安装权限设置")
                    close()
                }
                .setNegativeButton(R.string.permission_cancel) { _, _ -> close() }
            create = { dialog.create() }
        }
    }
    val alertDialog = create()
    // Back or outside-tap cancellation also calls close, so the Compose selection returns to null
    // and does not keep pointing at a dismissed dialog.
    alertDialog.setOnCancelListener { close() }
    alertDialog.show()
    // Only mode 22 attaches size bounds. It needs context to be an Activity, and the cast fails
    // otherwise. progressView is non-null here because mode 22 always inflates it.
    val dismissBounds = if (mode == 22) {
        val window = (context as Activity).window
        UpdateDialogBounds.attach(alertDialog, progressView!!, window.decorView)
    } else {
        null
    }
    // The dialog's window, when present, is handed to DeveloperWatermark.attach after show().
    alertDialog.window?.let { DeveloperWatermark.attach(it) }
    if (progressView != null) {
        // The custom-layout modes drop the platform dialog background and use a transparent one
        // instead.
        alertDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
    }
    // Positive (-1) and negative (-2) dialog buttons
    for (whichButton in intArrayOf(-1, -2)) {
        // Runs after show(). The safe call skips a button that getButton returns as null.
        alertDialog.getButton(whichButton)?.setTextColor(colors)
    }
    // Fills the update layout with sample text and wires its three actions. Update now selects 24,
    // which disposes this dialog and opens the data-usage confirmation; the other two report and
    // close.
    if (mode == 22) {
        val updateVersionName = progressView!!.findViewById<TextView>(R.id.updateVersionName)
        updateVersionName.setText("Beta测试版 · 示例版本")
        val updateChangelog = progressView.findViewById<TextView>(R.id.updateChangelog)
        val builder = StringBuilder("更新源：GitHub\n\n这是长更新日志样式测试，按钮应始终可点击。\n")
        // 1..40 is inclusive, so 40 numbered lines follow the header, giving a changelog long
        // enough to force scrolling.
        for (index in 1..40) {
            builder.append("\n")
                .append(index)
                .append(". 示例更新内容：用于检查长日志滚动和按钮显示，不执行任何真实更新。")
        }
        updateChangelog.setText(builder.toString())
        val updateNowButton = progressView.findViewById<TextView>(R.id.updateNowButton)
        updateNowButton.setTextColor(colors)
        updateNowButton.setOnClickListener { simulate(24) }
        val remindNextStartupButton = progressView.findViewById<TextView>(R.id.remindNextStartupButton)
        remindNextStartupButton.setOnClickListener {
            recordAction("下次启动提醒")
            close()
        }
        val ignoreThisUpdateButton = progressView.findViewById<TextView>(R.id.ignoreThisUpdateButton)
        ignoreThisUpdateButton.setOnClickListener {
            recordAction("忽略本次更新")
            close()
        }
    } else if (progressView != null) {
        // A static snapshot: 40 of 100 matches the message 11.20 of 28.00 MB, since 11.2 / 28 =
        // 0.4. The speed text is fixed as well.
        progressView.findViewById<TextView>(R.id.updateProgressTitle).setText(
            if (mode == 51) "模拟测速" else "正在下载更新"
        )
        val progressBar = progressView.findViewById<ProgressBar>(R.id.updateProgressBar)
        progressBar.setMax(100)
        progressBar.setProgress(40)
        val updateProgressMessage = progressView.findViewById<TextView>(R.id.updateProgressMessage)
        updateProgressMessage.setText("11.20 MB / 28.00 MB")
        val updateDownloadSpeed = progressView.findViewById<TextView>(R.id.updateDownloadSpeed)
        updateDownloadSpeed.setText("2048 KB/s")
        val updateCancelButton = progressView.findViewById<TextView>(R.id.updateCancelButton)
        // Cancel only closes; the LaunchedEffect in NativeStylePreview is then cancelled, so no
        // completion Toast follows.
        updateCancelButton.setOnClickListener { close() }
    }
    return nativeStylePreviewOnDispose(dismissBounds, alertDialog)
}

/**
 * Holds all guide state in remember, so it survives recompositions of the content, and key(i) in
 * the caller resets it for a new entry. The dialog turns off platform width and system-window
 * fitting so the guide fills the screen; the content adds status-bar padding to make up for that.
 */
@Composable
private fun GuideStylePreview(
    initial: Int,
    backgroundPath: String,
    backgroundCrop: Float,
    dark: Boolean,
    close: () -> Unit,
    simulate: (String) -> Unit
) {
    // Starts at the tapped guide index, 0..5, derived as selected minus 100.
    val stepState = remember { mutableIntStateOf(initial) }
    val accountState = remember { mutableStateOf("") }
    val passwordState = remember { mutableStateOf("") }
    val savedState = remember { mutableStateOf(false) }
    val rememberAccountState = remember { mutableStateOf(false) }
    val showPasswordState = remember { mutableStateOf(false) }
    val registerExpandedState = remember { mutableStateOf(false) }
    // Nested dialog stage: 0 shows none, 1 the disclaimer, 2 the refusal confirmation.
    val dialogStepState = remember { mutableIntStateOf(0) }
    val showWelcomeState = remember { mutableStateOf(false) }
    Dialog(
        onDismissRequest = close,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        )
    ) {
        GuideStylePreviewContent(
            simulate,
            backgroundPath,
            backgroundCrop,
            dark,
            close,
            stepState,
            accountState,
            passwordState,
            savedState,
            rememberAccountState,
            showPasswordState,
            registerExpandedState,
            dialogStepState,
            showWelcomeState
        )
    }
}

/**
 * At the last step, 5, it calls onFinish instead of moving on; otherwise it adds one, for example
 * 3 becomes 4.
 */
private fun guideNext(onFinish: () -> Unit, stepState: MutableIntState) {
    if (stepState.intValue == 5) {
        onFinish()
    } else {
        stepState.intValue = stepState.intValue + 1
    }
}

/**
 * Renders one guide page from the shared states; nothing here is remembered, so all mutations go
 * through the passed state holders and setter helpers.
 */
@Composable
private fun GuideStylePreviewContent(
    onAction: (String) -> Unit,
    backgroundName: String,
    backgroundAlpha: Float,
    isDark: Boolean,
    onBack: () -> Unit,
    step: MutableIntState,
    account: MutableState<String>,
    password: MutableState<String>,
    saved: MutableState<Boolean>,
    rememberAccount: MutableState<Boolean>,
    showPassword: MutableState<Boolean>,
    registerExpanded: MutableState<Boolean>,
    dialogStep: MutableIntState,
    showWelcome: MutableState<Boolean>
) {
    DeveloperDialogWatermark()
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        CampusBackground(backgroundName, backgroundAlpha, isDark)
        Column(
            Modifier.fillMaxSize().statusBarsPadding().padding(28.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(20.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text("LIGHT XG", style = MaterialTheme.typography.labelLarge, letterSpacing = 4.sp)
            // The progress lambda is read at draw time, so a step change updates the bar; step 0
            // shows 1/6 and step 5 a full bar.
            LinearProgressIndicator({ stepProgress(step) }, Modifier.fillMaxWidth())
            Title(guideStyleNames[stepOf(step)])
            when (stepOf(step)) {
                0 -> {
                    Text("课表、天气和寝室用电，放进你的日常。", style = MaterialTheme.typography.headlineMedium)
                    listOf("当下 · 随课程变化的问候与卡片", "学业 · 周课表、课程编辑与校园服务", "生活 · 点名、取件、AI 与常用应用", "设置 · 本机加密、独立背景与权限控制").forEach { text ->
                        GlassCard(modifier = Modifier.fillMaxWidth()) { Text(text) }
                    }
                }
                // The submit button is enabled only when both fields are non-blank after trimming
                // whitespace; submitting marks the account saved and reports the action.
                1 -> {
                    Text("账号密码加密保存在本机，查询时向学校发送必要信息，也可以稍后登录。")
                    OutlinedTextField(accountText(account), { setAccount(account, it) }, Modifier.fillMaxWidth(), label = { Text("账号") }, singleLine = true)
                    OutlinedTextField(passwordText(password), { setPassword(password, it) }, Modifier.fillMaxWidth(), label = { Text("密码") }, visualTransformation = PasswordVisualTransformation(), singleLine = true)
                    GlassCard(modifier = Modifier.fillMaxWidth(), contentPadding = 16.dp) { Text(if (saved.value) "账号已保存" else "尚未保存账号") }
                    val canSubmit = accountText(account).isNotBlank() && passwordText(password).isNotBlank()
                    Button({ submitLogin(onAction, saved) }, Modifier.fillMaxWidth(), enabled = canSubmit) { Text("保存并继续") }
                    if (saved.value) Text("账号已保存，可以继续")
                }
                2 -> {
                    // This step reuses the account and password states from step 1, so text typed
                    // there appears here too.
                    GlassCard(modifier = Modifier.fillMaxWidth()) { AccountLoginCard(onAction, account, password) }
                    Text("可以稍后在账号管理中登录，不影响其他功能。")
                }
                3 -> {
                    Text("通知用于课程、低余额和天气提醒。选背景使用系统文件选择器，无需获取全部相册。")
                    OutlinedButton({ requestNotificationPermission(onAction) }) { Text("授权运行权限") }
                    Text("后台与精确闹钟可在电源策略中单独设置。")
                }
                4 -> {
                    Text("寝室设置加密保存在本机。电费查询无需登录，App 不提供充值。")
                    // registerExpanded doubles as the sample-room flag: once tapped, the button
                    // label switches to the sample room.
                    OutlinedButton({ selectSampleRoom(onAction, registerExpanded) }) { RoomButtonLabel(registerExpanded) }
                }
                5 -> {
                    Text("欢迎使用 LightXG", fontSize = 30.sp)
                    Text("没有配置的模块会显示说明，可以随时在设置中补全。")
                }
            }
            // startFlow decides per step: step 0 opens the disclaimer, step 5 opens the welcome
            // dialog, and other steps advance.
            Button({ startFlow(step, dialogStep, showWelcome) }, Modifier.fillMaxWidth()) {
                NextButtonLabel(step)
            }
            // Back is hidden on step 0, which keeps onStepBack from moving below 0.
            if (stepOf(step) > 0) {
                TextButton({ onStepBack(step) }) {
                    Text("返回")
                }
            }
            TextButton(onBack) { Text("关闭") }
        }
    }
    // Agreeing closes the disclaimer and jumps to step 1; declining moves to the refusal stage 2,
    // and feedback only reports.
    if (dialogStep.intValue == 1) {
        AppDisclaimerDialog(
            saving = false,
            disagree = { dismissDialog(dialogStep, step) },
            agree = { onDialogNext(dialogStep, step) },
            feedback = { onAction("反馈") }
        )
    }
    if (dialogStep.intValue == 2) {
        // Dismissing the refusal returns to the disclaimer (stage 1); agreeing here also jumps to
        // step 1, and exiting reports and closes the guide.
        CampusAlertDialog(
            onDismissRequest = { dialogStep.intValue = 1 },
            title = { Text("不同意免责声明？") },
            text = { Text("不同意将无法继续使用 LightXG。") },
            confirmButton = { TextButton({ onDialogNext(dialogStep, step) }) { Text("同意并继续") } },
            dismissButton = { ExitAppButton(onAction, onBack) }
        )
    }
    if (showWelcome.value) {
        // Confirm hides the welcome and closes the whole guide; outside dismissal only hides it
        // and leaves the guide on step 5.
        CopiedSpecialDialog(2, "", onAction, onConfirm = { showWelcome.value = false; onBack() }, onDismiss = { showWelcome.value = false })
    }
}

// Steps are numbered 0..5, so the current step counts as done.
private fun stepProgress(step: MutableIntState): Float = (stepOf(step) + 1) / 6f

@Composable
private fun ColumnScope.GuideCardText(text: String) {
    Text(text)
}

/**
 * Reports a simulated request to open the password page; the card itself keeps no state.
 */
@Composable
private fun ColumnScope.ChangePasswordCard(onChangePassword: (String) -> Unit) {
    Text("修改密码", fontWeight = FontWeight.SemiBold)
    Text(
        "前往数字信工的密码修改页面，按学校页面提示修改密码。",
        modifier = Modifier.padding(top = 6.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        lineHeight = 18.sp,
        style = MaterialTheme.typography.bodySmall
    )
    OutlinedButton(
        onClick = { onChangePassword("打开密码修改页面") },
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp)
    ) {
        Text("前往修改")
    }
}

/**
 * Edits the shared account and password states; login is enabled only when both are non-blank and
 * only reports a message.
 */
@Composable
private fun ColumnScope.AccountLoginCard(
    onLogin: (String) -> Unit,
    account: MutableState<String>,
    password: MutableState<String>
) {
    Text("添加学习通账号", fontWeight = FontWeight.SemiBold)
    Text(
        "使用学习通手机号或邮箱登录。账号密码加密保存在本机，额外验证可在专用页面完成。",
        style = MaterialTheme.typography.bodySmall
    )
    OutlinedTextField(
        value = accountText(account),
        onValueChange = { setAccount(account, it) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("手机号或邮箱") },
        singleLine = true
    )
    OutlinedTextField(
        value = passwordText(password),
        onValueChange = { setPassword(password, it) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("密码") },
        visualTransformation = PasswordVisualTransformation(),
        singleLine = true
    )
    Button(
        onClick = { onLogin("登录学习通") },
        modifier = Modifier.fillMaxWidth(),
        enabled = accountText(account).isNotBlank() && passwordText(password).isNotBlank()
    ) {
        Text("登录")
    }
}

/**
 * On RowScope because it is the content of OutlinedButton.
 */
@Composable
private fun RowScope.RoomButtonLabel(sampleRoomSelected: MutableState<Boolean>) {
    Text(if (isSampleRoomSelected(sampleRoomSelected)) "示例寝室" else "选择寝室")
}

@Composable
private fun RowScope.NextButtonLabel(step: MutableIntState) {
    // The last step, 5, shows the entry label; every other step shows the continue-or-later label.
    Text(if (stepOf(step) == 5) "进入当下 →" else "继续 / 稍后设置 →")
}

@Composable
private fun ExitAppButton(onExitApp: (String) -> Unit, onFinish: () -> Unit) {
    // Reports the exit and then runs onFinish, which in the guide closes it.
    TextButton(onClick = { exitApp(onExitApp, onFinish) }) {
        Text("退出App")
    }
}

private fun goToPageOne(page: MutableIntState) { setPage(page, 1) }

private fun goToPageTwo(page: MutableIntState) { setPage(page, 2) }

private fun openFeedback(onOpenFeedback: (String) -> Unit) { onOpenFeedback("打开反馈页面") }

/**
 * Calls setPage with 0 and sets the step to 1.
 */
private fun restartGuide(page: MutableIntState, step: MutableIntState) { setPage(page, 0); setStep(step, 1) }

/**
 * Checked in order: step 0 calls setPage with 1. Step 1 without permission only marks the
 * notification request. Anything else goes through guideNext, so step 1 with permission moves to
 * 2.
 */
private fun onStepNext(step: MutableIntState, page: MutableIntState, permissionGranted: MutableState<Boolean>, notificationRequested: MutableState<Boolean>, onContinueSetup: () -> Unit) {
    when {
        stepOf(step) == 0 -> setPage(page, 1)
        stepOf(step) == 1 && !isPermissionGranted(permissionGranted) -> setNotificationRequested(notificationRequested, true)
        else -> guideNext(onContinueSetup, step)
    }
}

/**
 * Has no lower bound of its own; callers must not call it on step 0.
 */
private fun onStepBack(step: MutableIntState) { setStep(step, stepOf(step) - 1) }

private fun onTempAccountChanged(tempAccount: MutableState<String>, value: String) { setTempAccount(tempAccount, value) }

private fun onTempPasswordChanged(tempPassword: MutableState<String>, value: String) { setTempPassword(tempPassword, value) }

/**
 * Marks the sample room as chosen before reporting, so the label flips on the next recomposition.
 */
private fun selectSampleRoom(onSelectRoom: (String) -> Unit, sampleRoomSelected: MutableState<Boolean>) {
    setSampleRoomSelected(sampleRoomSelected, true)
    onSelectRoom("选择示例寝室")
}

private fun onVerifyClicked(onLogin: (String) -> Unit, permissionGranted: MutableState<Boolean>) {
    // Grants the permission flag first, which lets onStepNext advance past step 1 on the next
    // press.
    setPermissionGranted(permissionGranted, true)
    onLogin("登录并验证")
}

private fun requestNotificationPermission(onRequestNotification: (String) -> Unit) {
    onRequestNotification("申请通知权限")
}

private fun exitApp(onExitApp: (String) -> Unit, onFinish: () -> Unit) {
    // Reports first, then finishes, the same order as copiedSpecialDialogFinish.
    onExitApp("退出App")
    onFinish()
}

// This file holds part of the SpecialStyleTestScreen source: the guide buttons and the small state setters they use.
// Members used here that are declared in other parts:
// private fun setGuideFlag(state: MutableState<Boolean>, value: Boolean)
@Composable
private fun GuideStepOneButton(guidePage: MutableIntState, state: MutableIntState) {
    // Sets the page to 0 and the step to 1, the same values restartGuide writes.
    val stepIndex = state
    TextButton(
        onClick = {
            setIntStateValue(state = guidePage, value = 0)
            setIntState(state = stepIndex, value = 1)
        }
    ) {
        Text(stringResource(R.string.special_style_guide_done))
    }
}

@Composable
private fun GuideStepTwoButton(guideState: MutableState<Boolean>, state: MutableIntState) {
    // Clears the guide flag and then moves the step to 2.
    val showGuide = guideState
    val stepIndex = state
    TextButton(
        onClick = {
            setGuideFlag(showGuide, false)
            setIntState(state = stepIndex, value = 2)
        }
    ) {
        Text(stringResource(R.string.special_style_guide_done))
    }
}

@Composable
private fun GuideDismissButton(state: MutableState<Boolean>) {
    // Only clears the guide flag; the step is left unchanged.
    val showGuide = state
    TextButton(
        onClick = {
            setGuideFlag(showGuide, false)
        }
    ) {
        Text(stringResource(R.string.special_style_guide_done))
    }
}

/**
 * Same effect as GuideDismissButton's click, without the button.
 */
private fun dismissGuide(state: MutableState<Boolean>) {
    setGuideFlag(state, false)
}

private fun setSelectedValue(state: MutableState<Int?>, value: Int?) {
    state.value = value
}

/**
 * setIntState and setIntStateValue both write intValue directly, with no range check.
 */
private fun setIntState(state: MutableIntState, value: Int) {
    state.intValue = value
}

/**
 * The four setPreviewText helpers each replace the string value as given.
 */
private fun setPreviewText1(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setPreviewText2(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setPreviewText3(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setPreviewText4(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setIntStateValue(state: MutableIntState, value: Int) {
    state.intValue = value
}

/**
 * Two overloads picked by state type: the nullable selection used by the screen and the int step
 * used by the guide.
 */
private fun setStep(state: MutableState<Int?>, value: Int?) { state.value = value }
private fun setStep(state: MutableIntState, value: Int) { state.intValue = value }
private fun stepOf(state: MutableIntState): Int = state.intValue
private fun accountText(state: MutableState<String>): String = state.value
private fun passwordText(state: MutableState<String>): String = state.value
private fun setAccount(state: MutableState<String>, value: String) { state.value = value }
private fun setPassword(state: MutableState<String>, value: String) { state.value = value }
private fun setTempAccount(state: MutableState<String>, value: String) { state.value = value }
private fun setTempPassword(state: MutableState<String>, value: String) { state.value = value }
private fun isSampleRoomSelected(state: MutableState<Boolean>): Boolean = state.value
private fun setSampleRoomSelected(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isPermissionGranted(state: MutableState<Boolean>): Boolean = state.value
private fun setPermissionGranted(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setNotificationRequested(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setGuideFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

// Saving the sample account only marks it saved; the toast names the action.
private fun submitLogin(onAction: (String) -> Unit, saved: MutableState<Boolean>) {
    // Reports before marking saved; the saved text on step 1 then switches to its saved wording.
    onAction("保存并继续")
    saved.value = true
}

// Step 0 first asks for the disclaimer, the last step opens the welcome dialog, any other step
// moves on.
private fun startFlow(step: MutableIntState, dialogStep: MutableIntState, showWelcome: MutableState<Boolean>) {
    // Step 0 does not advance here; leaving it goes through the disclaimer and onDialogNext. Step
    // 5 never increments, which keeps the step inside guideStyleNames.
    when (stepOf(step)) {
        0 -> dialogStep.intValue = 1
        5 -> showWelcome.value = true
        else -> setStep(step, stepOf(step) + 1)
    }
}

/**
 * Switches to the refusal confirmation; the step is left as it was.
 */
private fun dismissDialog(dialogStep: MutableIntState, step: MutableIntState) { dialogStep.intValue = 2 }

/**
 * Closes the nested dialog and jumps straight to step 1, whether reached from the disclaimer or
 * from the refusal confirmation.
 */
private fun onDialogNext(dialogStep: MutableIntState, step: MutableIntState) {
    dialogStep.intValue = 0
    setStep(step, 1)
}
