package cn.lorreza.lightxgbeta.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import cn.lorreza.lightxgbeta.data.CampusRepository
import cn.lorreza.lightxgbeta.domain.QuickSetupState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Inverts the stored started flag, so a fresh setup begins as true.
 */
private fun notStartedState(state: QuickSetupState) = mutableStateOf(!state.started)

private fun readNotStarted(state: MutableState<Boolean>) = state.value

private var MutableState<Boolean>.notStarted: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private fun selectedState(state: QuickSetupState) = mutableStateOf(state.selected.toList())

private fun readSelected(state: MutableState<List<String>>) = state.value

private fun readFinished(state: MutableState<Boolean>) = state.value

private var MutableState<Boolean>.flag: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private fun finishedState(state: QuickSetupState) = mutableStateOf(state.finished)

private fun isSaving(state: MutableState<Boolean>) = state.value

private var MutableState<Boolean>.saving: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private fun readMessage(state: MutableState<String>) = state.value

private fun readDialogShown(state: MutableState<Boolean>) = state.value

private var MutableState<Boolean>.dialogShown: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private fun newFlagState() = mutableStateOf(false)

private fun readAwaiting(state: MutableState<Boolean>) = state.value

private var MutableState<Boolean>.awaiting: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private fun readTitle(state: MutableState<String>) = state.value

private fun readPromptCount(state: MutableIntState) = state.intValue

private fun readChangeCount(state: MutableIntState) = state.intValue

/**
 * Counters start at -1, below any value reached after a first increment.
 */
private fun newCounterState() = mutableIntStateOf(-1)

private fun readIndex(state: MutableIntState) = state.intValue

private fun readOffset(state: MutableState<Offset>) = state.value

private var MutableState<Offset>.offset: Offset
    get() = value
    set(value) {
        this.value = value
    }

// Bumps the change counter whenever the update preferences change, until the effect is disposed.
private fun DisposableEffectScope.observeUpdates(context: Context, state: MutableIntState): DisposableEffectResult {
    val preferences = context.getSharedPreferences("app_updates", Context.MODE_PRIVATE)
    // Keeping the listener in a local lets onDispose unregister that same instance.
    val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
        writeChangeCount(state, readChangeCount(state) + 1)
    }
    preferences.registerOnSharedPreferenceChangeListener(listener)
    return onDispose { preferences.unregisterOnSharedPreferenceChangeListener(listener) }
}

private fun openSystemSettings(context: Context, repository: CampusRepository, intent: Intent) {
    // startActivity throws when no activity handles the intent, so the user gets a message instead
    // of a crash.
    runCatching { context.startActivity(intent) }
        .onFailure { repository.tell("当前设备无法打开该系统设置，请从系统应用信息中调整") }
}

private fun openAppInfo(context: Context, repository: CampusRepository) =
    openSystemSettings(context, repository, Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}")))

private fun onPermissionResult(repository: CampusRepository, state: MutableIntState, granted: Boolean) {
    // Counts every answer, granted or denied, so anything reading the counter notices that the
    // prompt returned.
    writePromptCount(state, readPromptCount(state) + 1)
    repository.tell(if (granted) "通知权限已开启" else "未开启通知，可稍后到系统设置调整")
}

private fun requestNotifications(
    context: Context,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    repository: CampusRepository
) {
    // On API 33 and later, notifications need the runtime POST_NOTIFICATIONS grant. Below that, or
    // once it is granted, the app's notification settings page opens instead.
    if (Build.VERSION.SDK_INT >= 33 &&
        context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
    ) {
        launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
    } else {
        openSystemSettings(
            context,
            repository,
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        )
    }
}

private fun save(
    repository: CampusRepository,
    state: MutableState<Boolean>,
    scope: CoroutineScope,
    transform: (QuickSetupState) -> QuickSetupState,
    onDone: () -> Unit = {}
) {
    // A second tap while a save is still running is ignored, so the same transform is never queued
    // twice.
    if (isSaving(state)) return
    state.saving = true
    // Records whether the completion callback ran, so the job's completion handler can tell a
    // normal finish from a cancelled or failed one.
    var saveFinished = false
    val save = repository.update(
        { snapshot -> snapshot.copy(quickSetup = transform(snapshot.quickSetup)) },
        {
            saveFinished = true
            state.saving = false
            onDone()
        }
    )
    // Clears the saving flag if the update ended without reaching its completion callback.
    save.invokeOnCompletion {
        // Resets the flag through the screen's scope. It stays untouched when the callback already
        // reset it and may have started another save.
        scope.launch {
            if (!saveFinished) state.saving = false
        }
    }
}
