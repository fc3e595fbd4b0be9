package cn.lorreza.lightxgbeta.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Steps are numbered 0..5, so the current step counts as done.
private fun stepProgress(step: MutableIntState): Float = (stepOf(step) + 1) / 6f

@Composable
private fun ColumnScope.GuideCardText(text: String) {
    Text(text)
}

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

@Composable
private fun RowScope.RoomButtonLabel(sampleRoomSelected: MutableState<Boolean>) {
    Text(if (isSampleRoomSelected(sampleRoomSelected)) "示例寝室" else "选择寝室")
}

@Composable
private fun RowScope.NextButtonLabel(step: MutableIntState) {
    // Step 5 is the last of steps 0..5, so the label then offers entry instead of continue or
    // skip.
    Text(if (stepOf(step) == 5) "进入当下 →" else "继续 / 稍后设置 →")
}

@Composable
private fun ExitAppButton(onExitApp: (String) -> Unit, onFinish: () -> Unit) {
    TextButton(onClick = { exitApp(onExitApp, onFinish) }) {
        Text("退出App")
    }
}

private fun goToPageOne(page: MutableIntState) { setPage(page, 1) }

private fun goToPageTwo(page: MutableIntState) { setPage(page, 2) }

private fun openFeedback(onOpenFeedback: (String) -> Unit) { onOpenFeedback("打开反馈页面") }

/**
 * Restart returns to page 0 but sets the step to 1, not 0.
 */
private fun restartGuide(page: MutableIntState, step: MutableIntState) { setPage(page, 0); setStep(step, 1) }

/**
 * Step 0 switches to page 1 without changing the step. Step 1 without permission only flags a
 * notification request and stays on step 1. Every other case advances the step.
 */
private fun onStepNext(step: MutableIntState, page: MutableIntState, permissionGranted: MutableState<Boolean>, notificationRequested: MutableState<Boolean>, onContinueSetup: () -> Unit) {
    when {
        stepOf(step) == 0 -> setPage(page, 1)
        stepOf(step) == 1 && !isPermissionGranted(permissionGranted) -> setNotificationRequested(notificationRequested, true)
        else -> advanceStep(onContinueSetup, step)
    }
}

private fun onStepBack(step: MutableIntState) { setStep(step, stepOf(step) - 1) }

private fun onTempAccountChanged(tempAccount: MutableState<String>, value: String) { setTempAccount(tempAccount, value) }

private fun onTempPasswordChanged(tempPassword: MutableState<String>, value: String) { setTempPassword(tempPassword, value) }

/**
 * Once this flag is set, the room button label shows the sample room; nothing here clears it.
 */
private fun selectSampleRoom(onSelectRoom: (String) -> Unit, sampleRoomSelected: MutableState<Boolean>) {
    setSampleRoomSelected(sampleRoomSelected, true)
    onSelectRoom("选择示例寝室")
}

/**
 * Permission is marked granted before the login callback runs, so the next press on step 1
 * advances instead of requesting notifications again.
 */
private fun onVerifyClicked(onLogin: (String) -> Unit, permissionGranted: MutableState<Boolean>) {
    setPermissionGranted(permissionGranted, true)
    onLogin("登录并验证")
}

private fun requestNotificationPermission(onRequestNotification: (String) -> Unit) {
    onRequestNotification("申请通知权限")
}

/**
 * The exit callback gets its message before onFinish runs.
 */
private fun exitApp(onExitApp: (String) -> Unit, onFinish: () -> Unit) {
    onExitApp("退出App")
    onFinish()
}
