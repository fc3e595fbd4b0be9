package cn.lorreza.lightxgbeta.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.lorreza.lightxgbeta.data.CampusRepository
import cn.lorreza.lightxgbeta.navigation.FeatureRegistry
import kotlinx.coroutines.launch

private fun isAccountPromptOpen(it: MutableState<Boolean>): Boolean {
    return it.value
}

private fun setAccountPromptOpen(it: MutableState<Boolean>, state: Boolean) {
    it.value = state
}

private fun isDormDialogOpen(it: MutableState<Boolean>): Boolean {
    return it.value
}

private fun setDormDialogOpen(it: MutableState<Boolean>, state: Boolean) {
    it.value = state
}

private fun isDisclaimerOpen(it: MutableState<Boolean>): Boolean {
    return it.value
}

private fun setDisclaimerOpen(it: MutableState<Boolean>, state: Boolean) {
    it.value = state
}

private fun isDisclaimerDetailOpen(it: MutableState<Boolean>): Boolean {
    return it.value
}

private fun setDisclaimerDetailOpen(it: MutableState<Boolean>, state: Boolean) {
    it.value = state
}

private fun isAccepting(it: MutableState<Boolean>): Boolean {
    return it.value
}

private fun setAccepting(it: MutableState<Boolean>, state: Boolean) {
    it.value = state
}

// 接受应用声明：记录声明版本与时间并进入下一步，完成后关闭声明对话框
private fun onboardingAcceptDisclaimer(
    repository: CampusRepository,
    accepting: MutableState<Boolean>,
    disclaimerOpen: MutableState<Boolean>,
    disclaimerDetailOpen: MutableState<Boolean>,
) {
    // Re-entry guard: repeated taps while the update is running are ignored, so the acceptance is
    // written only once per attempt.
    if (isAccepting(accepting)) return
    setAccepting(accepting, true)
    repository.update({
        // Step 1 is set here directly, so after accepting, the user moves past step 0 without
        // pressing the next button again.
        it.copy(
            onboardingStep = 1,
            appDisclaimerVersion = 1,
            appDisclaimerAcceptedAt = System.currentTimeMillis()
        )
    }) {
        setDisclaimerOpen(disclaimerOpen, false)
        setDisclaimerDetailOpen(disclaimerDetailOpen, false)
    }.invokeOnCompletion {
        // invokeOnCompletion runs whether the job completes, fails or is cancelled, so the guard
        // is always released and the dialog buttons become usable again.
        setAccepting(accepting, false)
    }
}

// 账号表单：用户名
private fun username(state: MutableState<String>): String {
    return state.value
}

// 账号表单：密码
private fun password(state: MutableState<String>): String {
    return state.value
}

// 卡片内的一段文字
@Composable
fun glassCardText(
    text: String,
    scope: ColumnScope,
) {
    Text(text)
}

// 账号表单：用户名更新
fun updateUsername(state: MutableState<String>, value: String) {
    onboardingLambda334(state, value)
}

// 账号表单：密码更新
fun updatePassword(state: MutableState<String>, value: String) {
    onboardingLambda337(state, value)
}

// 修改密码卡片：说明文字与打开学校密码修改页面的按钮
@Composable
fun changePasswordCard(
    context: Context,
    repository: CampusRepository,
    scope: ColumnScope,
) {
    Text(
        text = "修改密码",
        fontWeight = FontWeight.SemiBold
    )
    Text(
        text = "前往数字信工的密码修改页面，按学校页面提示修改密码。",
        modifier = Modifier.padding(top = 6.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        lineHeight = 18.sp,
        style = MaterialTheme.typography.bodySmall
    )
    OutlinedButton(
        onClick = {
            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("http://203.0.113.10:1004/login")
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            runCatching {
                context.startActivity(intent)
            }.onFailure {
                repository.tell("未找到可用浏览器，暂时无法打开修改密码页面")
            }
        },
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp)
    ) {
        Text("修改密码")
    }
}

// 用输入的账号密码登录并验证
fun loginAndVerify(
    repository: CampusRepository,
    usernameState: MutableState<String>,
    passwordState: MutableState<String>,
) {
    repository.addAccount(username(usernameState), password(passwordState), true)
}

// 登录按钮文字
@Composable
fun loginButtonLabel(
    repository: CampusRepository,
    scope: RowScope,
) {
    Text(
        if (repository.loginBusy) "正在验证…" else "登录并验证"
    )
}

// 打开寝室对话框
fun openDormDialog(state: MutableState<Boolean>) {
    setDormDialogOpen(state, true)
}

// 寝室按钮文字：已选寝室或提示选择
@Composable
fun dormButtonLabel(
    repository: CampusRepository,
    scope: RowScope,
) {
    // With no dorm saved, the button prompts the user to choose one.
    val label = ((repository.preferences.dorm?.label) ?: "选择寝室")
    Text(label)
}

// 下一步：尚未接受声明或尚未添加账号时先弹出对应对话框
fun nextStep(
    currentStep: Int,
    repository: CampusRepository,
    disclaimerOpen: MutableState<Boolean>,
    accountPromptOpen: MutableState<Boolean>,
) {
    when {
        // The disclaimer check comes before any step change. Step 0 cannot advance while the
        // accepted version is below 1, and step 1 cannot advance with no accounts; each case opens
        // its dialog instead.
        currentStep == 0 && repository.preferences.appDisclaimerVersion < 1 -> {
            setDisclaimerOpen(disclaimerOpen, true)
        }

        currentStep == 1 && repository.preferences.accounts.isEmpty() -> {
            setAccountPromptOpen(accountPromptOpen, true)
        }

        else -> {
            repository.update({
                it.copy(
                    onboardingStep = currentStep + 1,
                    welcomeExplorePending = if (currentStep == 5) true else it.welcomeExplorePending
                )
            }) {
                // The refresh runs in the repository's scope, not the composition's, so it is not
                // tied to this screen staying on screen.
                if (currentStep == 5) repository.scope.launch {
                    repository.refreshAll()
                }
            }
        }
    }
}

// 下一步按钮文字
@Composable
fun nextButtonLabel(
    currentStep: Int,
    scope: RowScope,
) {
    Text(if (currentStep == 5) "进入当下 →" else "继续 / 稍后设置 →")
}

// 上一步
fun previousStep(
    repository: CampusRepository,
    currentStep: Int,
) {
    repository.update({
        // The value is not clamped, so callers should offer this only when currentStep is above 0.
        it.copy(onboardingStep = currentStep - 1)
    })
}

// 关闭寝室对话框
fun closeDormDialog(dormDialogOpen: MutableState<Boolean>) {
    setDormDialogOpen(dormDialogOpen, false)
}

// 寝室对话框确认：关闭对话框并打开学习通
@Composable
fun dormDialogConfirmButton(
    state: MutableState<Boolean>,
    context: Context,
    repository: CampusRepository,
) {
    TextButton(
        onClick = {
            setDormDialogOpen(state, false)
            val opened = FeatureRegistry.find("study")?.let {
                FeatureRegistry.openExternal(context, it)
            }
            if (opened != true) repository.tell("无法打开学习通，请确认已安装学习通")
        }
    ) {
        Text("打开学习通")
    }
}

// 未在提交时：从声明切换到声明详情
fun showDisclaimerDetail(
    accepting: MutableState<Boolean>,
    disclaimerOpen: MutableState<Boolean>,
    disclaimerDetailOpen: MutableState<Boolean>,
) {
    // Swapping dialogs is blocked while acceptance is in flight, so the completion handler does
    // not race a reopened dialog.
    if (!isAccepting(accepting)) {
        setDisclaimerOpen(disclaimerOpen, false)
        setDisclaimerDetailOpen(disclaimerDetailOpen, true)
    }
}

// 未在提交时：从声明详情返回声明
fun hideDisclaimerDetail(
    accepting: MutableState<Boolean>,
    disclaimerDetailOpen: MutableState<Boolean>,
    disclaimerOpen: MutableState<Boolean>,
) {
    if (!isAccepting(accepting)) {
        setDisclaimerDetailOpen(disclaimerDetailOpen, false)
        setDisclaimerOpen(disclaimerOpen, true)
    }
}

// 声明对话框中的按钮，提交期间不可用
@Composable
fun disclaimerLinkButton(context: Context, accepting: MutableState<Boolean>) {
    TextButton(
        onClick = remember(context) {
            {
                onboardingLambda381Lambda380Lambda379(context)
            }
        },
        enabled = !isAccepting(accepting)
    ) {
        Text("查看详情")
    }
}
