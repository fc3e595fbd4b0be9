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
 * VERSION is the integer revision and VERSION_LABEL is only display text, so both should change
 * together whenever the sections text changes.
 */
internal object AppDisclaimer {
    const val VERSION = 1
    const val VERSION_LABEL = "第 1 版 · 2026-11-01"

    /**
     * Each pair is a heading and its body, in list order. The headings carry their own numbers, so
     * reordering or inserting entries means renumbering those strings.
     */
    val sections: List<Pair<String, String>> = listOf(
        "1. 软件性质与使用范围" to "LightXG 是个人开发的校园辅助工具，目前处于 Beta 测试阶段，并非学校、数字信工、学习通、钉钉及其他第三方平台的官方客户端，也不代表上述机构作出承诺。请仅使用本人合法持有或已获授权的账号，遵守法律法规、学校规定和相关平台规则，不得用于侵害他人权益或干扰服务。",
        "2. 数据与提醒的局限" to "课表、考试、成绩、作业、天气和电费等信息来自相关平台或本机记录，可能因网络、平台变更、缓存、设备时间和系统限制出现延迟、遗漏或错误。请以学校及相应官方平台公布的信息为准，重要课程、截止时间、成绩和账单应自行核对；App 提醒不能替代你的确认。本 App 不代替用户提交签到、作业、考试或充值。AI 内容也可能有误，请自行判断。",
        "3. 账号与数据处理说明" to "你提供的账号、密码、服务密钥和业务缓存加密保存在本机；登录及同步时会向对应服务发送必要信息。天气查询会使用你设置的地区；你主动发送的 AI 消息及所选附件会交给相应 AI 服务处理。各服务依其规则处理收到的信息。账号、寝室、密钥和通知等可选配置可以稍后设置，不使用可选功能无需提供相应信息；可在账号管理、数据管理及相关设置中退出、清除数据或停用功能。",
        "4. 权限、应用列表与第三方服务" to "通知、图片选择、闹钟、后台运行和安装更新等功能按需使用系统能力或申请权限。你可以拒绝可选权限。主动进入应用选择功能后，App 会读取可启动应用的名称和包名，用于快捷启动；也可能根据相关应用的安装情况，在本机展示软件推荐，你可拒绝推荐。此推荐判断不会将应用列表上传给开发者。打开外部应用、浏览器或第三方网页后，相关操作受对方规则约束。",
        "5. 安全与开发者功能" to "本机加密不能消除所有风险，部分学校及电费源站仍使用 HTTP，传输可能缺少加密保护。请保管好设备和账号，避免分享密码、Cookie、令牌和密钥。主动开启开发者模式后，App 会显示完整学号及已登录学习通账号的水印；关闭该模式可移除水印。错误复制虽会脱敏，分享前仍应检查内容。Root 检测与其他本机防护无法保证识别或阻止所有攻击。",
        "6. 责任与用户权利" to "开发者会合理维护软件并处理反馈，但不保证测试版或第三方服务始终可用、数据始终准确。出现异常时，请先核对官方平台并反馈。本声明不排除或限制法律规定不得排除、限制的责任，包括造成他人人身损害，或因故意、重大过失造成他人财产损失的责任，也不要求你放弃依法享有的个人信息及其他合法权益。",
        "7. 同意范围与反馈" to "开发者：示例作者（GitHub：example-dev）。你可通过项目的 GitHub Issues 入口提出软件使用、数据处理或权利请求，请勿在公开反馈中填写账号密码等敏感信息。点击“同意”表示你已阅读并接受上述基本使用说明；这不等于授权所有可选功能，不代替后续必要的权限申请、第三方协议确认或其他依法应取得的单独同意。本声明也不替代各服务的隐私政策。"
    )
}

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
