package cn.lorreza.lightxgbeta.ui

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.lorreza.lightxgbeta.data.CampusRepository

@Composable
private fun Onboarding(
    repository: CampusRepository,
    requestPermissions: () -> Unit,
    openDormMenu: () -> Unit
) {
    val context = LocalContext.current
    // The step is read from repository preferences, so each nextOnboarding or previousOnboarding
    // call redraws this screen at the new step; no step is held locally.
    val initialStep = repository.preferences.onboardingStep
    var showSkipConfirm by remember { mutableStateOf(false) }
    // 每次切换步骤时重置
    var showLearningSkipConfirm by remember(initialStep) { mutableStateOf(false) }
    var showDisclaimer by remember { mutableStateOf(false) }
    var showDisclaimerRefusal by remember { mutableStateOf(false) }
    var disclaimerSaving by remember { mutableStateOf(false) }
    var onboardingAccount by remember { mutableStateOf("") }
    var onboardingPassword by remember { mutableStateOf("") }

    // Stores the disclaimer version current at acceptance along with the flag, then closes both
    // the disclaimer and the refusal dialog.
    fun acceptDisclaimer() {
        disclaimerSaving = true
        repository.updatePreferences {
            it.copy(
                omsDisclaimerAccepted = true,
                omsDisclaimerAcceptedVersion = it.currentOmsDisclaimerVersion
            )
        }
        disclaimerSaving = false
        showDisclaimer = false
        showDisclaimerRefusal = false
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .padding(28.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(20.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text("LIGHT XG", style = MaterialTheme.typography.labelLarge, letterSpacing = 4.sp)
        // Progress is step over five, so step 2 shows 0.4 and step 5 a full bar.
        LinearProgressIndicator(
            progress = { initialStep / 5f },
            modifier = Modifier.fillMaxWidth()
        )
        // The title is coerced, so a step above 5 gets the final title and one below 0 gets the
        // first.
        val title = when (initialStep.coerceIn(0, 5)) {
            0 -> "校园，轻一点"
            1 -> "连接数字信工"
            2 -> "登录学习通账号"
            3 -> "由你决定权限"
            4 -> "你的寝室"
            else -> "准备好了"
        }
        Title(title)
        when (initialStep) {
            0 -> {
                Text("课表、天气和寝室用电，放进你的日常。", style = MaterialTheme.typography.headlineMedium)
                listOf(
                    "当下 · 随课程变化的问候与卡片",
                    "学业 · 周课表、课程编辑与校园服务",
                    "生活 · 点名、取件、AI 与常用应用",
                    "设置 · 本机加密、独立背景与权限控制"
                ).forEach { item ->
                    GlassCard(Modifier.fillMaxWidth()) { Text(item) }
                }
            }
            1 -> {
                Text("账号密码加密保存在本机，查询时向学校发送必要信息，也可以稍后登录。")
                val account = onboardingAccount
                OutlinedTextField(
                    value = account,
                    onValueChange = { onboardingAccount = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("账号", fontWeight = FontWeight.Medium) },
                    singleLine = true
                )
                val password = onboardingPassword
                OutlinedTextField(
                    value = password,
                    onValueChange = { onboardingPassword = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("密码", fontWeight = FontWeight.Medium) },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true
                )
                GlassCard(Modifier.fillMaxWidth(), padding = 16.dp) {
                    Text(
                        when {
                            repository.loginBusy -> "正在验证"
                            repository.preferences.accounts.isEmpty() -> "尚未保存账号"
                            else -> "账号已保存"
                        }
                    )
                }
                // Both fields must be non-blank. Only the account is trimmed before saving, and
                // after each tap the password is cleared while the account stays filled in.
                val canAdd = !repository.loginBusy &&
                    onboardingAccount.isNotBlank() &&
                    onboardingPassword.isNotBlank()
                Button(
                    onClick = {
                        // 点击时读取最新输入
                        val clean = onboardingAccount.trim()
                        repository.addAccount(clean, onboardingPassword)
                        onboardingPassword = ""
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = canAdd
                ) { Text(if (repository.loginBusy) "正在验证" else "保存并继续") }
                // This follows stored accounts, not the outcome of the last tap.
                if (repository.preferences.accounts.isNotEmpty()) Text("账号已保存，可以继续")
            }
            2 -> {
                LearningAccountForm(repository)
                OutlinedButton(
                    onClick = { showLearningSkipConfirm = true },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("稍后在账号管理中登录") }
                Text("可以稍后在账号管理中登录，不影响其他功能。")
            }
            3 -> {
                Text("通知用于课程、低余额和天气提醒。选背景使用系统文件选择器，无需获取全部相册。")
                OutlinedButton(onClick = requestPermissions) { Text("授权运行权限") }
                Text("后台与精确闹钟可在电源策略中单独设置。")
            }
            4 -> {
                Text("寝室设置加密保存在本机。电费查询无需登录，App 不提供充值。")
                // Once a building is saved, the label joins building and room with no separator;
                // otherwise it prompts to open settings.
                OutlinedButton(onClick = openDormMenu) {
                    Text(repository.preferences.dormBuilding.takeIf { it.isNotBlank() }?.let { "已保存 ${repository.preferences.dormBuilding}${repository.preferences.dormRoom}" } ?: "打开电量查询设置")
                }
            }
            else -> {
                Text("欢迎使用 LightXG", fontSize = 30.sp)
                Text("没有配置的模块会显示说明，可以随时在设置中补全。")
            }
        }
        // Step 0 advances only after the disclaimer is accepted, step 4 asks before moving on with
        // no dormDisplay, and step 5 finishes onboarding instead of advancing.
        Button(onClick = {
            when (initialStep) {
                // 首页需先同意免责声明
                0 -> if (!repository.disclaimerAccepted) {
                    showDisclaimer = true
                } else {
                    repository.nextOnboarding()
                }
                // This checks dormDisplay, not the dormBuilding and dormRoom fields shown on the
                // menu button above.
                4 -> if (repository.preferences.dormDisplay.isBlank()) {
                    showSkipConfirm = true
                } else {
                    repository.nextOnboarding()
                }
                5 -> repository.finishOnboarding()
                else -> repository.nextOnboarding()
            }
        }, modifier = Modifier.fillMaxWidth()) { Text(if (initialStep == 5) "完成" else "继续") }
        // Back is hidden on the first step.
        if (initialStep > 0) TextButton(onClick = { repository.previousOnboarding() }) { Text("返回") }
    }
    // The dialog is also gated on the step, so a pending confirm never appears once the screen
    // leaves step 2.
    if (initialStep == 2 && showLearningSkipConfirm) {
        CampusAlertDialog(
            onDismissRequest = { showLearningSkipConfirm = false },
            title = { Text("跳过学习通登录？") },
            text = { Text("可以稍后在账号管理中登录，不影响其他功能。") },
            confirmButton = {
                TextButton(onClick = {
                    showLearningSkipConfirm = false
                    repository.nextOnboarding()
                }) { Text("确认跳过") }
            }
        )
    }
    // The disclaimer and refusal dialogs never show together, because rejecting clears one flag
    // and sets the other.
    if (initialStep == 0 && showDisclaimer && !showDisclaimerRefusal) {
        AppDisclaimerDialog(
            saving = disclaimerSaving,
            onAccept = ::acceptDisclaimer,
            onReject = {
                if (!disclaimerSaving) {
                    // Reject is ignored while disclaimerSaving is true.
                    showDisclaimer = false
                    showDisclaimerRefusal = true
                }
            },
        )
    }
    if (initialStep == 0 && showDisclaimerRefusal) {
        // Dismissing, when not saving, reopens the disclaimer instead of closing both. Exit
        // finishes only when the context is an Activity; otherwise the tap does nothing.
        CampusAlertDialog(
            onDismissRequest = {
                if (!disclaimerSaving) {
                    showDisclaimerRefusal = false
                    showDisclaimer = true
                }
            },
            title = { Text("不同意免责声明？") },
            text = { Text("不同意将无法继续使用 LightXG。") },
            confirmButton = {
                TextButton(onClick = { acceptDisclaimer() }, enabled = !disclaimerSaving) { Text("同意并继续") }
            },
            dismissButton = {
                TextButton(
                    onClick = { (context as? Activity)?.finish() },
                    enabled = !disclaimerSaving
                ) { Text("退出") }
            }
        )
    }
    // Unlike the other dialogs, this one is not gated on the step.
    if (showSkipConfirm) {
        CampusAlertDialog(
            onDismissRequest = { showSkipConfirm = false },
            title = { Text("暂不设置？") },
            text = { Text("可以随时在设置中补全。") },
            confirmButton = {
                TextButton(onClick = {
                    showSkipConfirm = false
                    repository.nextOnboarding()
                }) { Text("跳过") }
            },
            dismissButton = {
                TextButton(onClick = { showSkipConfirm = false }) { Text("取消") }
            }
        )
    }
}
