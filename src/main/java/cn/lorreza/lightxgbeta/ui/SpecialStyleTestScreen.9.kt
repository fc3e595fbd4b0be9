package cn.lorreza.lightxgbeta.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Preview of the guide flow: step picks the page shown, dialogStep and showWelcome pick which
 * dialogs sit on top of it.
 */
@Composable
private fun GuideStylePreviewContent(
    onAction: (Int) -> Unit,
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
        // Drawn first inside the Box, so the Column below sits on top of the background.
        CampusBackground(backgroundName, backgroundAlpha, isDark)
        // Status bar padding comes before the inner padding so content starts below the bar; the
        // Column scrolls so long steps still fit.
        Column(
            Modifier.fillMaxSize().statusBarsPadding().padding(28.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(20.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text("LIGHT XG", style = MaterialTheme.typography.labelLarge, letterSpacing = 4.sp)
            LinearProgressIndicator({ loadingProgress(step) }, Modifier.fillMaxWidth())
            // readStep must give an index inside guideStyleNames, or this lookup throws.
            Title(guideStyleNames[readStep(step)])
            // Steps outside 0 to 5 show the title and buttons with no step body.
            when (readStep(step)) {
                0 -> {
                    Text("课表、天气和寝室用电，放进你的日常。", style = MaterialTheme.typography.headlineMedium)
                    listOf("当下 · 随课程变化的问候与卡片", "学业 · 周课表、课程编辑与校园服务", "生活 · 点名、取件、AI 与常用应用", "设置 · 本机加密、独立背景与权限控制").forEach { text ->
                        GlassCard(modifier = Modifier.fillMaxWidth()) { menuCard(text) }
                    }
                }
                1 -> {
                    Text("账号密码加密保存在本机，查询时向学校发送必要信息，也可以稍后登录。")
                    OutlinedTextField(readAccount(account), { onAccountChange(account, it) }, Modifier.fillMaxWidth(), label = { accountLabel() }, singleLine = true)
                    OutlinedTextField(readPassword(password), { onPasswordChange(password, it) }, Modifier.fillMaxWidth(), label = { passwordLabel() }, visualTransformation = PasswordVisualTransformation(), singleLine = true)
                    GlassCard(modifier = Modifier.fillMaxWidth(), contentPadding = 16.dp) { accountFormContent(onAction) }
                    // Both fields must hold non-whitespace text; a blank account or password keeps
                    // the button disabled.
                    val canSubmit = readAccount(account).isNotBlank() && readPassword(password).isNotBlank()
                    Button({ submitLogin(onAction, saved) }, Modifier.fillMaxWidth(), enabled = canSubmit) { saveLabel() }
                    if (readSaved(saved)) Text("账号已保存，可以继续")
                }
                2 -> {
                    GlassCard(modifier = Modifier.fillMaxWidth()) { loginCardContent(onAction, rememberAccount, showPassword) }
                    Text("可以稍后在账号管理中登录，不影响其他功能。")
                }
                3 -> {
                    Text("通知用于课程、低余额和天气提醒。选背景使用系统文件选择器，无需获取全部相册。")
                    OutlinedButton({ onNotifyConfirm(onAction) }) { outlinedLabel() }
                    Text("后台与精确闹钟可在电源策略中单独设置。")
                }
                4 -> {
                    Text("寝室设置加密保存在本机。电费查询无需登录，App 不提供充值。")
                    OutlinedButton({ onRegisterClick(onAction, registerExpanded) }) { registerLabel(registerExpanded) }
                }
                5 -> {
                    Text("欢迎使用 LightXG", fontSize = 30.sp)
                    Text("没有配置的模块会显示说明，可以随时在设置中补全。")
                }
            }
            Button({ startFlow(step, dialogStep, saved, showWelcome, onBack) }, Modifier.fillMaxWidth()) {
                startLabel(step)
            }
            // The back button is hidden on the first step.
            if (readStep(step) > 0) {
                TextButton({ onStepBack(step) }) {
                    backLabel()
                }
            }
            TextButton(onBack) { closeLabel() }
        }
    }
    // dialogStep 1 shows the disclaimer, 2 shows the alert, and any other value shows neither. The
    // checkbox is always passed as unchecked.
    if (readDialogStep(dialogStep) == 1) {
        AppDisclaimerDialog(
            checked = false,
            onCheckedChange = { dismissDialog(dialogStep, step) },
            onAgree = { onDialogNext(dialogStep) },
            onQqGroup = { onDialogAction(onAction) }
        )
    }
    if (readDialogStep(dialogStep) == 2) {
        CampusAlertDialog(
            onDismiss = { dismissAlert(dialogStep) },
            title = { alertTitle() },
            confirmText = { alertConfirmLabel() },
            body = { alertContent(dialogStep, step) },
            onConfirm = { alertConfirm(onAction, onBack) }
        )
    }
    // The welcome dialog does not depend on dialogStep, so it can appear together with either
    // dialog above.
    if (readShowWelcome(showWelcome)) {
        CampusAlertDialog(
            onDismiss = { dismissWelcome(showWelcome) },
            title = { welcomeTitle() },
            confirmText = { welcomeConfirmLabel() },
            body = { welcomeBody(showWelcome, step) },
            onConfirm = { welcomeConfirm(showWelcome) }
        )
    }
}
