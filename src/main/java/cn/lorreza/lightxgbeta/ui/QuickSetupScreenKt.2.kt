package cn.lorreza.lightxgbeta.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.lorreza.lightxgbeta.data.CampusRepository
import cn.lorreza.lightxgbeta.domain.QuickSetupState
import cn.lorreza.lightxgbeta.domain.QuickSetupStep
import kotlinx.coroutines.CoroutineScope

// Settings-group content for the quick setup checks, their button actions, and the shortcut
// confirmation row. Declared elsewhere in this file: setPowerConfirmed, isPowerDialogShown,
// resumeTick, launchSystemSettings, save, openAppButtonContent, saveAndCheck, saveAndRetry,
// SetupCheckRow, setOpenAppTarget, requestNotificationPermission.
private val launchApps = linkedMapOf("com.chaoxing.mobile" to "学习通", "com.alibaba.android.rimet" to "钉钉")

@Composable
private fun ColumnScope.settingsGroupContent(
    checks: List<SetupCheck>,
    step: QuickSetupStep,
    state: QuickSetupState,
    repository: CampusRepository,
    context: Context,
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    exactOk: Boolean,
    scope: CoroutineScope,
    powerConfirmed: MutableState<Boolean>,
    showPowerDialog: MutableState<Boolean>,
    local: MutableState<QuickSetupState>,
    openAppTarget: MutableState<String?>,
    resumeToken: MutableIntState
) {
    // With no checks the loop below draws nothing, so this message is the only content.
    if (checks.isEmpty()) { Text("该功能无需任何系统权限") }
    checks.forEach { check ->
        SetupCheckRow(check)
        when (check.id) {
            "power" -> {
                OutlinedButton(
                    onClick = { setPowerConfirmed(powerConfirmed, true) }
                ) { Text("手动检查") }
                // The re-check button appears only while exact alarms are not granted, power is
                // not yet confirmed in saved state, and the power dialog has been shown.
                if (!exactOk && !state.powerConfirmed && isPowerDialogShown(showPowerDialog)) {
                    TextButton(
                        onClick = { confirmPower(repository, local, scope) }
                    ) { Text("确认已处理，重新检查") }
                }
            }
            "exact" -> if (!check.done) OutlinedButton(onClick = { requestExactAlarm(context, repository) }) { Text("前往授权") }
            "notify" -> {
                if (!check.done) OutlinedButton(onClick = { requestNotificationPermission(context, launcher, repository) }) { Text("允许通知") }
                // This button stays visible after the check passes, so the settings page remains
                // reachable.
                TextButton(onClick = { openNotificationSettings(context, repository) }) { Text("前往通知设置") }
            }
            else -> if (check.id.startsWith("open:")) {
                OutlinedButton(onClick = { openAppCheck(check, openAppTarget) }) { openAppButtonContent(check) }
            }
        }
    }
    if (step == QuickSetupStep.SHORTCUTS) {
        // Ask for confirmation only after returning from the launched app
        if (state.pendingTest in launchApps && repository.resumeTick > resumeTick(resumeToken)) {
            // The `in launchApps` guard above keeps this lookup non-null, so the prompt always
            // names an app, e.g. "钉钉" for "com.alibaba.android.rimet".
            Text("${launchApps[state.pendingTest]}是否已成功打开？请返回后确认。")
            Row {
                TextButton(onClick = { saveAndCheck(repository, local, scope) }) { Text("已打开") }
                TextButton(onClick = { saveAndRetry(repository, local, scope) }) { Text("未打开/重试") }
            }
        }
    }
}

private fun openNotificationSettings(context: Context, repository: CampusRepository) {
    // The package extra points the notification settings page at this app.
    launchSystemSettings(context, repository, Intent("android.settings.APP_NOTIFICATION_SETTINGS").putExtra("android.provider.extra.APP_PACKAGE", context.packageName))
}

private fun requestExactAlarm(context: Context, repository: CampusRepository) {
    // The exact-alarm settings screen only exists from API 31, so on older releases this tap does
    // nothing.
    if (Build.VERSION.SDK_INT >= 31) launchSystemSettings(context, repository, Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM", Uri.parse("package:" + context.packageName)))
}

private fun confirmPower(repository: CampusRepository, state: MutableState<QuickSetupState>, scope: CoroutineScope) = save(repository, state, scope, { it.copy(powerConfirmed = true) })
/**
 * The text after the "open:" prefix becomes the target, e.g. "open:com.chaoxing.mobile" gives
 * "com.chaoxing.mobile".
 */
private fun openAppCheck(check: SetupCheck, target: MutableState<String?>) = setOpenAppTarget(target, check.id.removePrefix("open:"))
