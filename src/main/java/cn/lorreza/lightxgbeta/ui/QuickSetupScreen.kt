/*
 * Builds the quick setup wizard in Jetpack Compose, which moves between three modes: picking
 * features, working through one planned step at a time, and a summary of every planned step. For
 * each step, quickSetupScreenChecks turns permission reads, preferences and repository state into
 * system checks and in-app checks. A step counts as passed only when every check in both lists is
 * done. Every change to the stored QuickSetupState goes through save, which runs a transform
 * inside repository.update while one shared Boolean state blocks overlapping saves and disables
 * the action buttons. Permission reads are remembered against tick counters that are bumped on
 * resume, on permission results and on update-preference changes, so coming back from system
 * settings evaluates them again. Launching an external app first saves it as the pending test, and
 * the user confirms the result after coming back, which moves it into the tested apps.
 */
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
import android.app.NotificationManager
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cn.lorreza.lightxgbeta.data.LearningAccount
import cn.lorreza.lightxgbeta.data.RequestDiagnostics
import cn.lorreza.lightxgbeta.domain.Preferences
import cn.lorreza.lightxgbeta.domain.QuickSetupStep
import cn.lorreza.lightxgbeta.domain.advance
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.TextButton
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import cn.lorreza.lightxgbeta.domain.hide
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import cn.lorreza.lightxgbeta.domain.select
import androidx.compose.ui.graphics.Color
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.MutableFloatState
import android.os.PowerManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import cn.lorreza.lightxgbeta.background.CampusScheduler
import cn.lorreza.lightxgbeta.domain.quickSetupPlan
import cn.lorreza.lightxgbeta.update.AppPreferences
import java.time.LocalDate
import androidx.activity.result.ActivityResult
import cn.lorreza.lightxgbeta.domain.SchoolAccount

/**
 * Seeds a Boolean state that is the inverse of started, so a stored setup with started = false
 * yields true.
 */
private fun notStartedState(state: QuickSetupState) = mutableStateOf(!state.started)

private fun readNotStarted(state: MutableState<Boolean>) = state.value

/**
 * Property view over the same state that readNotStarted reads, so callers can write the flag with
 * plain assignment.
 */
private var MutableState<Boolean>.notStarted: Boolean
    get() = value
    set(value) {
        this.value = value
    }

/**
 * Converts the stored selection set into a list-valued state in the set's iteration order, so list
 * edits such as toggle can work on it.
 */
private fun selectedState(state: QuickSetupState) = mutableStateOf(state.selected.toList())

private fun readSelected(state: MutableState<List<String>>) = state.value

private fun readFinished(state: MutableState<Boolean>) = state.value

private var MutableState<Boolean>.flag: Boolean
    get() = value
    set(value) {
        this.value = value
    }

/**
 * Seeds a state from the stored finished flag; mutableStateOf only takes the starting value, so
 * later changes to the stored state do not reach it.
 */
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

/**
 * Fresh flag starting at false, of the kind passed to save as the shared saving flag or used as a
 * dialog flag.
 */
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
 * Starts at -1, below the 0 that the screen's own tick counters start from.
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
    // Opens the "app_updates" preference file; the screen keys its startup update switch read on
    // the counter this listener bumps.
    val preferences = context.getSharedPreferences("app_updates", Context.MODE_PRIVATE)
    // The listener is held in a local so the same instance can be unregistered on dispose;
    // SharedPreferences keeps registered listeners only weakly, so this closure keeps it alive for
    // the effect's lifetime. Any key written to the file bumps the counter, and the counter value
    // only serves as a remember key.
    val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
        state.intValue = readChangeCount(state) + 1
    }
    preferences.registerOnSharedPreferenceChangeListener(listener)
    return onDispose { preferences.unregisterOnSharedPreferenceChangeListener(listener) }
}

/**
 * Starting a settings activity can throw when the device has no matching screen; runCatching turns
 * any such failure into a message through repository.tell instead of a crash, and callers get no
 * result either way.
 */
internal fun openSystemSettings(context: Context, repository: CampusRepository, intent: Intent) {
    runCatching { context.startActivity(intent) }
        .onFailure { repository.tell("当前设备无法打开该系统设置，请从系统应用信息中调整") }
}

/**
 * Opens this app's details page in system settings, addressed by a "package:" URI built from the
 * running package name.
 */
private fun openAppInfo(context: Context, repository: CampusRepository) =
    openSystemSettings(context, repository, Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}")))

/**
 * Increments the prompt counter so anything keyed on it reads permission state again, then reports
 * the outcome; a denial only produces a hint and is not retried.
 */
private fun onPermissionResult(repository: CampusRepository, state: MutableIntState, granted: Boolean) {
    state.intValue = readPromptCount(state) + 1
    repository.tell(if (granted) "通知权限已开启" else "未开启通知，可稍后到系统设置调整")
}

internal fun requestNotifications(
    context: Context,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    repository: CampusRepository
) {
    // On API 33 and later notifications need the POST_NOTIFICATIONS runtime permission, so a
    // missing grant is requested through the launcher. Below API 33, or when the permission is
    // granted but notifications are still off, the app notification settings page opens instead.
    // Example: API 34 with the permission granted and a channel switched off lands on the settings
    // page.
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

/**
 * Single-flight write of the quick setup state: the flag is both the guard and the UI's busy
 * indicator. transform receives the quickSetup part of the latest snapshot inside
 * repository.update, so changes derived from its argument see the newest data while values
 * captured in composition may be stale. onDone runs only through update's completion callback.
 */
private fun save(
    repository: CampusRepository,
    state: MutableState<Boolean>,
    scope: CoroutineScope,
    transform: (QuickSetupState) -> QuickSetupState,
    onDone: () -> Unit = {}
) {
    // A second save while one is in flight is dropped, not queued; for example, two quick taps on
    // the next button write once.
    if (isSaving(state)) return
    state.saving = true
    // Set only by update's completion callback, so the job-completion handler below can tell a
    // normal finish from one that ended without that callback.
    var saveFinished = false
    val save = repository.update(
        { snapshot -> snapshot.copy(quickSetup = transform(snapshot.quickSetup)) },
        {
            saveFinished = true
            // The flag is cleared before onDone runs, so onDone itself can start another save;
            // launchAction relies on this when an app fails to open.
            state.saving = false
            onDone()
        }
    )
    // Clears the saving flag if the update ended without reaching its completion callback.
    save.invokeOnCompletion {
        // A job's completion handler can run on whichever thread finishes the job, so the flag
        // reset is posted into the composition's scope.
        scope.launch {
            if (!saveFinished) state.saving = false
        }
    }
}

// Apps that the shortcut step offers to test-launch, keyed by package name.
private val launchApps = linkedMapOf("com.chaoxing.mobile" to "学习通", "com.alibaba.android.rimet" to "钉钉")

// Builds the checks of one setup step: the first list holds system checks, the second the app's own settings.
private fun quickSetupScreenChecks(
    context: Context,
    hasPostNotifications: Boolean,
    hasExactAlarm: Boolean,
    batteryExempt: Boolean,
    state: QuickSetupState,
    preferences: Preferences,
    schoolConnected: Boolean,
    coursesReady: Boolean,
    repository: CampusRepository,
    autoUpdateCheck: Boolean,
    step: QuickSetupStep,
): Pair<List<SetupCheck>, List<SetupCheck>> {
    // The first list collects system-level checks and the second collects in-app settings; both
    // keep insertion order, which is also the order the screen shows them in.
    val setup = mutableListOf<SetupCheck>()
    val deferred = mutableListOf<SetupCheck>()
    // Network access is listed as already done for the school, background, update and AI steps; it
    // is shown for information and never blocks a step.
    if (step.school || step.background ||
        step in setOf(QuickSetupStep.UPDATES, QuickSetupStep.AI)
    ) {
        setup += SetupCheck("network", "网络访问", true, "安装时由系统授予")
    }
    if (step.background) {
        // The channel looked up matches the step; any other background step falls through to the
        // "weather" channel.
        val channel = when (step) {
            QuickSetupStep.LESSONS -> "lessons"
            QuickSetupStep.EXAMS -> "exams"
            QuickSetupStep.HOMEWORK -> "homework"
            QuickSetupStep.ELECTRICITY -> "electricity"
            else -> "weather"
        }
        // Counts as enabled unless the channel exists and its importance is IMPORTANCE_NONE. A
        // missing NotificationManager or a channel not created yet yields null, and "!= true"
        // treats that as enabled.
        val enabled = context
            .getSystemService(NotificationManager::class.java)
            ?.getNotificationChannel(channel)
            ?.importance
            ?.let { it == NotificationManager.IMPORTANCE_NONE } != true
        // The notify check needs both the app-wide permission and this channel switched on; a
        // granted permission with the lessons channel blocked stays undone.
        setup += SetupCheck("notify", "通知权限", hasPostNotifications && enabled, "设置-权限管理-通知")
        setup += SetupCheck("exact", "精确闹钟", hasExactAlarm, "设置-权限管理-精确闹钟")
        // The note explains how the power check was satisfied; the system exemption wins over
        // manual confirmation when both hold.
        val desc = when {
            batteryExempt -> "系统电池优化已豁免；厂商自启动设置仍需自行核对"
            state.powerConfirmed -> "已手动确认，系统无法保证核实全部厂商限制"
            else -> "请按手机系统说明设置"
        }
        // Passing requires either the system battery exemption or the user's stored manual
        // confirmation.
        setup += SetupCheck("power", "电源使用无限制", batteryExempt || state.powerConfirmed, "设置-电源策略-系统电源设置", desc)
        deferred += SetupCheck("background", "允许后台更新", preferences.backgroundEnabled, "设置-电源策略-允许后台更新")
    }
    if (step.school) {
        deferred += SetupCheck("school", "数字信工账号", schoolConnected, "设置-账号管理-添加数字信工账号")
        deferred += SetupCheck("courses", "本学期课表与学期日期", coursesReady, "学业-同步课表；设置-显示与界面-课表日期")
    }
    if (step == QuickSetupStep.SHORTCUTS) {
        // Each known app gets its own check. It passes only when the app has a launch intent on
        // this device and its package is in appTests, so an app tested earlier and later
        // uninstalled reads as undone.
        for ((packageName, label) in launchApps) {
            val installed = context.packageManager.getLaunchIntentForPackage(packageName) != null
            setup += SetupCheck("open:$packageName", "打开$label", installed && packageName in state.appTests, "安装${label}后，在快速设置中测试打开", "仅记录启动测试，不代表永久授权")
        }
    }
    if (step.weather) {
        // Regex.matches needs the whole city code to be six digits: "123456" passes, while "12345"
        // or "123456a" fails; the key only has to be non-blank.
        deferred += SetupCheck("weather-key", "高德Web服务Key与天气地区", preferences.amapKey.isNotBlank() && Regex("[0-9]{6}").matches(preferences.cityCode), "设置-Key管理-高德天气")
        // The connection check passes only once a weather result is loaded and the last refresh
        // left no error text.
        deferred += SetupCheck("weather-test", "天气连接检查", preferences.amapKey.isNotBlank() && repository.weather != null && repository.weatherError.isBlank(), "设置-Key管理；首页-天气-刷新")
    }
    when (step) {
        QuickSetupStep.WEATHER -> deferred += SetupCheck("weather", "天气提醒", preferences.weatherNotifications, "设置-通知设置-天气提醒")
        QuickSetupStep.LESSONS -> deferred += SetupCheck("lesson", "上课提醒", preferences.classNotifications, "设置-通知设置-上课提醒")
        QuickSetupStep.EXAMS -> deferred += SetupCheck("exam", "考试安排提醒", preferences.examNotifications, "设置-通知设置-考试安排提醒")
        QuickSetupStep.HOMEWORK -> {
            val account: LearningAccount? = repository.learning.account
            // The account counts only when it exists, no verification is pending, none is needed,
            // and it has a positive last-verified time; a stored account with lastVerifiedAt = 0
            // stays undone.
            deferred += SetupCheck("learning", "学习通账号", repository.learning.verification == null && account != null && !account.verificationNeeded && account.lastVerifiedAt > 0L, "设置-账号管理-添加学习通账号")
            // Passes once a current-term snapshot exists and no sync is running, even if that
            // snapshot holds no tasks.
            deferred += SetupCheck("learning-sync", "本学期待办同步", repository.learning.hasCurrentSnapshot && !repository.learning.busy, "学业-学习通待办-下拉刷新", "同步成功但没有作业，也视为完成")
            deferred += SetupCheck("homework", "作业到期提醒", preferences.homeworkNotifications, "设置-通知设置-作业到期提醒")
        }
        QuickSetupStep.ELECTRICITY -> {
            deferred += SetupCheck("dorm", "选择寝室", preferences.dorm != null, "寝室用电-选择寝室")
            // Needs a chosen dorm, a loaded reading and blank error text.
            deferred += SetupCheck("electricity-query", "查询并核对寝室用电", preferences.dorm != null && repository.electricity != null && repository.electricityError.isBlank(), "寝室用电-更新")
            deferred += SetupCheck("electricity", "电费提醒", preferences.electricityNotifications, "设置-通知设置-电费提醒")
        }
        QuickSetupStep.LAUNDRY -> deferred += SetupCheck("laundry", "洗衣提醒", preferences.laundryNotifications, "设置-通知设置-洗衣提醒")
        QuickSetupStep.UPDATES -> deferred += SetupCheck("updates", "自动检查更新", autoUpdateCheck, "设置-关于App-版本更新-启动时检查更新")
        QuickSetupStep.AI -> deferred += SetupCheck("ai", "AI Key与模型", preferences.deepSeekKey.isNotBlank() && preferences.aiModel.isNotBlank(), "设置-Key管理-DeepSeek AI")
        else -> Unit
    }
    // The login-expiry check belongs to the same three reminder steps for which QuickSetupControls
    // shows the matching toggle.
    if (step in listOf(QuickSetupStep.LESSONS, QuickSetupStep.EXAMS, QuickSetupStep.HOMEWORK)) {
        deferred += SetupCheck("login", "登录失效提醒", preferences.loginNotifications, "设置-通知设置-登录失效提醒")
    }
    // Callers join both lists and treat the step as passed only if every entry is done.
    return setup to deferred
}

// Reports which quick setup page is currently shown.
private fun reportQuickSetupScreen(
    repository: CampusRepository,
    step: QuickSetupStep?,
    showNeeds: MutableState<Boolean>,
    showSummary: MutableState<Boolean>,
) {
    // The label prefers "needs", then "summary", then the step id; with both flags false and a
    // null step it ends in "quick-setup:" with nothing after the colon.
    RequestDiagnostics.setMainScreen(
        repository.loaded,
        false,
        "quick-setup:${
            when {
                showNeeds.value -> "needs"
                showSummary.value -> "summary"
                else -> step?.id.orEmpty()
            }
        }",
        0,
    )
}

// Saves the step as passed and shows the summary once no step is left.
private fun quickSetupScreenAdvance(
    step: QuickSetupStep?,
    state: QuickSetupState,
    attempted: Set<String>,
    showSummary: MutableState<Boolean>,
    repository: CampusRepository,
    control: MutableState<Boolean>,
    scope: CoroutineScope,
    notificationPermission: Boolean,
) {
    // Without a step there is nothing to advance.
    if (step == null) return
    // advance runs once on the composition's copy only to learn whether any step remains. The
    // write below runs it again on the latest stored snapshot, so the two results can differ if
    // the state changed in between.
    val computed = state.advance(
        step.id,
        notificationPermission,
    )
    save(repository, control, scope, {
        it.advance(
            step.id,
            notificationPermission,
        )
    }, { if (computed.current.isBlank()) showSummary.value = true })
}

fun quickSetupProgress(state: State<Float>): Float {
    // Reading value here subscribes the calling composable to changes of the given state.
    return state.value
}

@Composable
fun ColumnScope.QuickSetupSkipContent(
    repository: CampusRepository,
    scope: CoroutineScope,
    onFinished: () -> Unit,
    saving: MutableState<Boolean>,
) {
    Text("已经设置好了？", fontWeight = FontWeight.SemiBold)
    Text(
        "可以直接将快速设置标为完成并隐藏首页入口，不会修改现有功能或系统权限。",
        style = MaterialTheme.typography.bodySmall,
    )
    // The button is disabled while the shared flag reports a save in progress, and onFinished runs
    // only after the hidden state is written.
    OutlinedButton(
        onClick = { hide(repository, saving, scope, onFinished) },
        modifier = Modifier.fillMaxWidth(),
        enabled = !isSaving(saving),
        shape = RoundedCornerShape(16.dp),
    ) {
        hideButtonLabel(saving)
    }
}

private fun hide(
    repository: CampusRepository,
    saving: MutableState<Boolean>,
    scope: CoroutineScope,
    onDone: () -> Unit,
) {
    // Goes through save, so the same in-flight guard applies and onDone follows the completed
    // write.
    save(repository, saving, scope, QuickSetupState::hide, onDone)
}

@Composable
private fun RowScope.hideButtonLabel(saving: MutableState<Boolean>) {
    Text(if (isSaving(saving)) "正在保存…" else "设为已完成并隐藏")
}

private fun toggle(
    checked: Boolean,
    step: QuickSetupStep,
    selected: MutableState<List<String>>,
) {
    // checked means the step is currently selected, so the tap removes it; otherwise its id is
    // appended. Example: ["a","b"] with checked = true for "a" gives ["b"]; with checked = false
    // for "c" gives ["a","b","c"].
    selected.value = if (checked) selected.value - step.id else selected.value + step.id
}


@Composable
private fun BoxScope.stepRow(checked: Boolean, step: QuickSetupStep) = Row(
    modifier = Modifier.fillMaxWidth().padding(18.dp),
    horizontalArrangement = Arrangement.spacedBy(12.dp),
    verticalAlignment = Alignment.CenterVertically,
) {
    Text(if (checked) "✓" else "+", style = MaterialTheme.typography.titleLarge)
    Column(
        modifier = Modifier.weight(1f),
        verticalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        Text(step.need, fontWeight = FontWeight.SemiBold)
        Text(step.description, style = MaterialTheme.typography.bodySmall)
    }
}


@Composable
private fun ColumnScope.settingsGroupContent(
    state: QuickSetupState,
    set: Set<String>,
    qualifyingSteps: List<QuickSetupStep>,
    repository: CampusRepository,
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    saveInProgress: MutableState<Boolean>,
) {
    // The unhandled count is qualifyingSteps.size minus set.size; for example, 5 qualifying steps
    // with 2 done reports 3 not handled.
    Text(
        if (state.finished) {
            "快速设置已结束，跳过的功能可随时在设置中配置。"
        } else {
            "已完成${set.size}项，另有${qualifyingSteps.size - set.size}项未处理。首页会保留继续入口。"
        },
    )
    // Each step becomes a read-only check row: done follows membership in set, and skipped steps
    // get a note.
    qualifyingSteps.forEach { step ->
        SetupCheckRow(
            SetupCheck(
                step.id,
                step.title,
                step.id in set,
                "",
                if (step.id in state.skipped) "已跳过，可在设置中调整" else "",
            ),
        )
    }
    if (!state.finished) {
        // remember keeps one click lambda across recompositions until one of the listed keys
        // changes.
        TextButton(onClick = remember(qualifyingSteps, set, repository, scope, saving) {
            {
                // Continue with the first step that is not done yet
                val nextStep = qualifyingSteps.firstOrNull { it.id !in set }
                // The write only moves current to the first step not in set; when every step is in
                // set nothing is saved. After the write, onDone clears the separate saving state.
                if (nextStep != null) save(repository, saveInProgress, scope, { state -> state.copy(current = nextStep.id) }, {
                    saving.setSaving(false)
                })
            }
        }) {
            Text("保存并进入下一步")
        }
    }
}

@Composable
private fun RowScope.TestCheckLabel(check: SetupCheck) { Text("测试${check.title}") }

@Composable
private fun ColumnScope.SettingsGroupContent(
    list: List<SetupCheck>,
    step: QuickSetupStep,
    repository: CampusRepository,
    onOpen: (String) -> Unit,
    context: Context,
) {
    // Only the shortcut step shows the hint that it needs no in-app settings, and only when its
    // list is empty.
    if (list.isEmpty() && step == QuickSetupStep.SHORTCUTS) Text("此功能不需要任何App内设置")
    list.forEach { SetupCheckRow(it) }
    // Keyed on context and repository, so QuickSetupControls receives the same callback instance
    // between recompositions.
    val install = remember(context, repository) { appSetupAction(context, repository) }
    QuickSetupControls(step, repository, onOpen, install)
}

/**
 * Adapts openSystemSettings to a plain (Intent) -> Unit callback, so panels that only hold an
 * Intent still get the failure message on devices without that screen.
 */
private fun appSetupAction(context: Context, repository: CampusRepository): (Intent) -> Unit =
    { intent -> openSystemSettings(context, repository, intent) }

/**
 * Moves the pending package into appTests and clears it in one write; pendingTest "p" with
 * appTests {} becomes appTests {"p"} and pendingTest "".
 */
private fun onAddTest(repository: CampusRepository, saving: MutableState<Boolean>, scope: CoroutineScope) =
    save(repository, saving, scope, { it.copy(appTests = it.appTests + it.pendingTest, pendingTest = "") })

/**
 * Drops the pending test without recording it, so the confirmation row disappears and the app can
 * be launched again.
 */
private fun onClearTest(repository: CampusRepository, saving: MutableState<Boolean>, scope: CoroutineScope) =
    save(repository, saving, scope, { it.copy(pendingTest = "") })

/**
 * Restores the selection to the stored one and raises the test-running flag in the same call.
 */
private fun confirmSelection(state: QuickSetupState, selected: MutableState<List<String>>, testRunning: MutableState<Boolean>) {
    selected.value = state.selected.toList(); testRunning.value = true
}

/**
 * Colour for done markers and done titles across the screen.
 */
private val setupGreen = Color(0xFF399A68)

@Composable
private fun SetupCheckRow(check: SetupCheck) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        // Done checks show a ✓ in setupGreen, and open ones show a ! in the theme's error colour.
        Text(
            if (check.done) "✓" else "!",
            color = if (check.done) setupGreen else MaterialTheme.colorScheme.error,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium
        )
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(check.title, fontWeight = FontWeight.Medium)
            // The note is appended after " · " only when it is not blank; a done check with note
            // "x" reads "已完成 · x".
            Text(
                (if (check.done) "已完成" else "必要 · 尚未完成") + if (check.note.isBlank()) "" else " · ${check.note}",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

// Settings shown for the given quick setup step.
@Composable
private fun QuickSetupControls(
    step: QuickSetupStep,
    repository: CampusRepository,
    navigate: (String) -> Unit,
    system: (Intent) -> Unit
) {
    // Launches from this scope are tied to this composable and are cancelled if it leaves
    // composition, for example when the step changes during a refresh.
    val scope = rememberCoroutineScope()
    val preferences = repository.preferences
    // Null when activeAccount matches no saved account, which leads to the login branch below.
    val account = preferences.accounts.find { it.id == preferences.activeAccount }
    if (step.school) {
        // A usable account shows a link to account management. Otherwise every saved account is
        // offered as a switch button, with the active one disabled, followed by the login form.
        if (account?.authenticated == true && !account.loginBlocked) {
            SettingsGroup("数字信工账号", "当前账号") {
                SettingRow(account.username, "账号管理") {
                    navigate("accounts")
                }
            }
        } else {
            preferences.accounts.forEach { item ->
                OutlinedButton(
                    onClick = { repository.switchAccount(item.id) },
                    enabled = !repository.managingAccounts && item.id != preferences.activeAccount,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(item.username)
                }
            }
            AccountForm(repository)
        }
        OutlinedButton(
            onClick = {
                scope.launch {
                    // A false result from refreshSchool means the sync did not complete.
                    if (!repository.refreshSchool()) {
                        // The account is read again after the refresh because the refresh can
                        // change it, for example by leaving it unable to sync.
                        val latest =
                            repository.preferences.accounts.find { it.id == repository.preferences.activeAccount }
                        val needsLogin = latest == null || !latest.canSync
                        // The generic message is set only when the account can still sync and no
                        // specific error is present, so login errors keep their own text.
                        if (!needsLogin && repository.schoolError.isBlank()) {
                            repository.schoolError = "同步未完成，上次缓存已保留"
                        }
                    }
                }
            },
            enabled = account?.canSync == true && !repository.schoolRefreshing &&
                !repository.loginBusy && !repository.managingAccounts,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(if (repository.schoolRefreshing) "同步中" else "立即同步")
        }
        if (repository.schoolError.isNotBlank()) {
            Text(repository.schoolError, color = MaterialTheme.colorScheme.error)
        }
        Text(
            "上次同步：${timeLabel(repository.lastCourseUpdate)}；成功同步但没有课程，也不当作登录错误。",
            style = MaterialTheme.typography.bodySmall
        )
        // The draft resets whenever the stored semester changes; typing only edits the draft until
        // the save button writes it.
        val semester = remember(preferences.semester) {
            mutableStateOf(preferences.semester)
        }
        OutlinedTextField(
            value = semester.value,
            onValueChange = { value -> semester.value = value },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("学期编号") },
            singleLine = true
        )
        Button(onClick = { repository.updateSemester(semester.value) }) {
            Text("保存学期")
        }
    }
    if (step.background) {
        ToggleRow(
            "允许后台更新",
            "按已有计划短暂查询，关闭时可手动刷新",
            preferences.backgroundEnabled
        ) { repository.setBackgroundEnabled(it) }
    }
    when (step) {
        QuickSetupStep.LESSONS -> {
            ToggleRow("上课提醒", "仅根据本地有效课表提醒", preferences.classNotifications) {
                repository.setClassNotifications(it)
            }
            // The range 0..30 with 29 steps gives 31 stops, one per whole minute; the stored value
            // is written once on release, truncated to Int.
            val minutes = remember(preferences.classReminderMinutes) {
                mutableFloatStateOf(preferences.classReminderMinutes.toFloat())
            }
            Text("上课提前${minutes.floatValue.toInt()}分钟提醒 · 可选，默认15分钟")
            Slider(
                value = minutes.floatValue,
                onValueChange = { minutes.floatValue = it },
                valueRange = 0f..30f,
                steps = 29,
                onValueChangeFinished = {
                    repository.setClassReminderMinutes(minutes.floatValue.toInt())
                }
            )
        }

        QuickSetupStep.EXAMS -> {
            ToggleRow("考试安排提醒", "考试安排新增或变化时提醒", preferences.examNotifications) {
                repository.setExamNotifications(it)
            }
            ToggleRow(
                "成绩查询提醒（可选）",
                "首次同步不提醒历史成绩，通知中不显示分数", preferences.gradeNotifications
            ) { repository.setGradeNotifications(it) }
            Text(
                "学习通考试待办为可选扩展，不影响学校考试与成绩查询。",
                style = MaterialTheme.typography.bodySmall
            )
            // Shows the login form until a learning account exists, then the account list instead.
            if (repository.learning.account == null) LearningAccountForm(repository)
            else LearningAccounts(repository)
        }

        QuickSetupStep.HOMEWORK -> {
            if (repository.learning.account == null) LearningAccountForm(repository)
            else LearningAccounts(repository)
            // Enabled only when a learning login is available and an account exists.
            TextButton(
                onClick = { navigate("learning") },
                enabled = repository.learningLoginAvailable &&
                    repository.learning.account != null
            ) { Text("查看学习通作业") }
            if (repository.learning.busy) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                Text(repository.learning.syncStatus, style = MaterialTheme.typography.bodySmall)
            }
            ToggleRow(
                "作业到期提醒", "截止前12小时提醒；落在00:00—08:00前则提前到前一天20:00",
                preferences.homeworkNotifications
            ) { repository.setHomeworkNotifications(it) }
            Text(
                "无截止日期、已交、过期和历史作业不提醒。成功同步但没有待办，也算完成。",
                style = MaterialTheme.typography.bodySmall
            )
        }

        QuickSetupStep.ELECTRICITY -> {
            val dorm = preferences.dorm
            SettingRow("选择寝室", dorm?.label ?: "尚未选择") { navigate("electricity") }
            Button(
                onClick = { scope.launch { repository.refreshElectricity() } },
                enabled = preferences.dorm != null && !repository.refreshing
            ) { Text(if (repository.refreshing) "查询中" else "立即查询") }
            repository.electricity?.let { reading ->
                val text =
                    preferences.dorm?.label.orEmpty() + "\n账户余额：" + (reading.balance?.let { "%.2f元".format(it) }
                        ?: "暂无") + "\n更新于 " + timeLabel(reading.updated)
                Text(text)
            }
            if (repository.electricityError.isNotBlank()) {
                Text(repository.electricityError, color = MaterialTheme.colorScheme.error)
            }
            Text("请核对所选寝室和查询结果。", style = MaterialTheme.typography.bodySmall)
            ToggleRow(
                "电费提醒",
                "成功查询后余额不足10元时提醒，同日去重",
                preferences.electricityNotifications
            ) { repository.setElectricityNotifications(it) }
            TextButton(onClick = { navigate("electricity") }, enabled = false) { Text("重新选择寝室") }
        }

        QuickSetupStep.LAUNDRY -> {
            ToggleRow(
                "洗衣提醒", "今日晴或多云，未来两天有雨，空课时段提醒；每天最多一次",
                preferences.laundryNotifications
            ) { repository.setLaundryNotifications(it) }
        }

        QuickSetupStep.WEATHER -> {
            ToggleRow(
                "天气提醒", "课前带伞与明显温差提醒共用此开关",
                preferences.weatherNotifications
            ) { repository.setWeatherNotifications(it) }
        }

        QuickSetupStep.UPDATES -> {
            Text(
                "只保存更新偏好；不会自动下载APK或触发测速。安装来源授权留到实际安装时处理。",
                style = MaterialTheme.typography.bodySmall
            )
            UpdatePanel(repository)
        }

        QuickSetupStep.AI -> {
            KeyPanel(repository, system, "ai")
            Text(
                "测试对话为可选操作，会按API用量计费；向导不会自动发送消息。没有学校课表也能正常聊天。",
                style = MaterialTheme.typography.bodySmall
            )
            TextButton(
                onClick = { navigate("chat?new=1") },
                enabled = preferences.deepSeekKey.isNotBlank()
            ) { Text("新建测试对话") }
            TextButton(onClick = { navigate("chat") }, enabled = false) { Text("继续上次对话") }
        }

        QuickSetupStep.DISPLAY -> {
            Text("以下均为可选项，保留默认设置也能直接下一步。")
            DisplayPanel(repository, navigate)
        }

        QuickSetupStep.LIFE -> {
            Text("以下均为可选项，无需为完成向导而修改。")
            SettingRow("今天吃什么", "筛选餐次、位置、预算和口味，再抽选商家或菜品") {
                navigate("life?feature=eat")
            }
            SettingRow("生活功能管理", "固定、移除、恢复和排序常用功能") {
                navigate("workspace?pick=1")
            }
            SettingRow("快捷键动作", "选择应用时才读取可启动应用列表") { navigate("workspace") }
            TextButton(onClick = { navigate("updates") }, enabled = false) { Text("更多功能") }
            Text("外部应用未安装会提示，不阻止完成这一页。", style = MaterialTheme.typography.bodySmall)
        }

        else -> Unit
    }
    // The weather key panel, refresh button and result are shared by every step whose weather flag
    // is set, and appear after the step-specific controls.
    if (step.weather) {
        KeyPanel(repository, system, "weather")
        // Refreshing needs a non-blank key and is disabled while any repository refresh runs.
        Button(
            onClick = {
                scope.launch { repository.refreshWeather() }
            },
            enabled = preferences.amapKey.isNotBlank() && !repository.refreshing
        ) { Text(if (repository.refreshing) "查询中" else "刷新到今日") }
        repository.weather?.let { weather ->
            Text(
                "${weather.city} · ${weather.description} · ${weather.temperature}℃",
                style = MaterialTheme.typography.bodyMedium
            )
        }
        if (repository.weatherError.isNotBlank()) {
            Text(repository.weatherError, color = MaterialTheme.colorScheme.error)
        }
    }
    // Same three steps as the login check in quickSetupScreenChecks, so the toggle sits on the
    // step whose check it satisfies.
    if (step in setOf(
            QuickSetupStep.LESSONS,
            QuickSetupStep.EXAMS,
            QuickSetupStep.HOMEWORK
        )
    ) {
        ToggleRow(
            "登录失效提醒",
            "学校明确返回登录失效时提示处理",
            preferences.loginNotifications
        ) { repository.setLoginNotifications(it) }
    }
}

// Label of the weather connection check button.
@Composable
internal fun RowScope.refreshButtonLabel(repository: CampusRepository) {
    Text(
        when {
            repository.refreshing -> "正在检查…"
            else -> "检查天气连接"
        },
    )
}

private fun setSuggestions(state: MutableState<List<String>>, list: List<String>) {
    state.value = list
}

private fun setFirstField(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setSecondField(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setFirstIndex(state: MutableIntState, i: Int) {
    state.intValue = i
}

private fun setSecondIndex(state: MutableIntState, i: Int) {
    state.intValue = i
}

private fun setThirdIndex(state: MutableIntState, i: Int) {
    state.intValue = i
}

private fun readFloat(state: State<Float>): Float = state.value

private fun setControlText(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setFloatField(state: MutableFloatState, f: Float) {
    state.floatValue = f
}

/**
 * The JvmName keeps this extension from clashing on the JVM with the top-level isSaving(state),
 * since both would compile to a static isSaving(MutableState).
 */
@JvmName("isSavingFlag")
private fun MutableState<Boolean>.isSaving() = value

/**
 * Renamed because the setter of the saving extension property already compiles to
 * setSaving(MutableState, boolean).
 */
@JvmName("setSavingFlag")
private fun MutableState<Boolean>.setSaving(value: Boolean) { this.value = value }

private fun MutableState<Boolean>.setFinished(value: Boolean) { this.value = value }

private fun MutableState<Boolean>.setDialogVisible(value: Boolean) { this.value = value }

private fun MutableState<Boolean>.setAwaitingReturn(value: Boolean) { this.value = value }

private fun MutableState<Offset>.pressOffset() = value

private fun MutableState<Offset>.setPressOffset(value: Offset) { this.value = value }

/**
 * A null message is stored as an empty string, so readers of this state treat empty as no message.
 */
private fun MutableState<String>.setMessage(value: String?) { this.value = value.orEmpty() }

private fun MutableState<String>.setLaunchMessage(value: String?) { this.value = value.orEmpty() }

/**
 * Stores the repository's resume tick at launch time; the confirmation row appears only once the
 * live tick moves past this value.
 */
private fun MutableIntState.setResumeTick(value: Int) { intValue = value }

/**
 * Hosts the whole wizard. Its mode comes from the local editing and summary flags over the stored
 * QuickSetupState, and navigate, close and completeHome are the host's callbacks; completeHome
 * receives the centre of the finish button in root coordinates.
 */
@Composable
fun QuickSetupScreen(
    repo: CampusRepository,
    navigate: (String) -> Unit,
    close: () -> Unit,
    completeHome: (Offset) -> Unit,
) {
    // The stored state is read from repository preferences on every composition, so saved changes
    // flow back in, and plan is rebuilt from the stored selection each time.
    val context = LocalContext.current; val scope = rememberCoroutineScope(); val prefs = repo.preferences; val state = prefs.quickSetup; val plan = quickSetupPlan(state.selected)
    // Saveable, so recreation keeps the mode; a setup that was never started opens in selection
    // mode.
    var editing by rememberSaveable { mutableStateOf(!state.started) }
    // Selection edits stay in this draft until the start button writes them.
    var draftSelected by rememberSaveable { mutableStateOf(state.selected) }
    var summary by rememberSaveable { mutableStateOf(state.finished) }
    // Kept as a State object so the same flag can be passed to save. While it is
    // true, the action buttons are disabled.
    val writingState = remember { mutableStateOf(false) }
    var writing by writingState
    // Non-null text opens the skip confirmation dialog; the text lists the checks still open.
    var skipMessage by remember { mutableStateOf<String?>(null) }
    var launchDialog by remember { mutableStateOf(false) }
    // Defaults to the first app in launchApps and survives recreation.
    var launchTarget by rememberSaveable { mutableStateOf(launchApps.keys.first()) }
    // A non-null package opens the confirm dialog before that app is launched.
    var pendingLaunch by remember { mutableStateOf<String?>(null) }
    // Bumped by the permission launcher's result, so the remembered permission reads below run
    // again.
    var permissionTick by remember { mutableIntStateOf(0) }
    val updateTickState = remember { mutableIntStateOf(0) }
    var updateTick by updateTickState
    // Counts confirmed launch attempts and survives recreation.
    var launchCount by rememberSaveable { mutableIntStateOf(0) }
    // Updated on every layout of the summary's finish button.
    var homeCenter by remember { mutableStateOf(Offset.Zero) }
    val resumeToken = remember { mutableIntStateOf(0) }
    val launchMessage = remember { mutableStateOf("") }
    // 回到前台时重新读取启动更新检查开关。
    DisposableEffect(context) {
        // When the context is not a LifecycleOwner the cast yields null and no observer is added,
        // so only the resume tick and the preference listener refresh the update switch.
        val lifecycle = (context as? LifecycleOwner)?.lifecycle
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) updateTick++ }
        lifecycle?.addObserver(observer)
        onDispose { lifecycle?.removeObserver(observer) }
    }
    // These reads are cached and run again only when the repository's resume tick or the
    // permission tick changes, for example after coming back from system settings.
    val notificationGranted = remember(repo.resumeTick,permissionTick){NotificationManagerCompat.from(context).areNotificationsEnabled()}
    val exactAlarmGranted = remember(repo.resumeTick,permissionTick){CampusScheduler.canExact(context)}
    // A missing PowerManager counts as not exempt because of the == true comparison.
    val batteryIgnored = remember(repo.resumeTick,permissionTick){context.getSystemService(PowerManager::class.java)?.isIgnoringBatteryOptimizations(context.packageName) == true}
    // The preference listener and the resume observer both bump updateTickState, the key for the
    // startup update read below.
    DisposableEffect(context) { observeUpdates(context, updateTickState) }
    val startupUpdateEnabled = remember(repo.resumeTick,updateTick){AppPreferences.isStartupUpdateCheckEnabled(context)}
    // 授权结果返回后刷新权限状态。
    val notificationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()){ permissionTick++ }
    // The active account, or null when its id matches no saved account.
    val active = prefs.activeAccount;val account=prefs.accounts.firstOrNull{it.id==active}
    // Counts as logged in only if the account is authenticated, allowed to sync and not blocked.
    val loggedIn=account?.authenticated==true&&account.canSync&&!account.loginBlocked
    // 账号可同步、课表已更新且学期日期有效时才视为教务就绪。
    val academicReady=loggedIn&&!repo.schoolRefreshing&&repo.lastCourseUpdate>0&&prefs.semesterConfirmed&&runCatching{LocalDate.parse(prefs.semester)}.isSuccess
    // Maps every planned step id to whether all its checks pass right now; a step with three
    // checks and one undone maps to false.
    val checksByStep=plan.associate{step->
        val (systemChecks,appChecks)=quickSetupScreenChecks(context,notificationGranted,exactAlarmGranted,batteryIgnored,state,prefs,loggedIn,academicReady,repo,startupUpdateEnabled,step)
        step.id to (systemChecks+appChecks).all{it.done}
    }
    // Stored completion is kept only while the step's checks still pass, and ids with no entry in
    // checksByStep, such as steps no longer planned, drop out.
    val completedActual=state.completed.filter{checksByStep[it]==true}.toSet()
    // 仍然有效的已完成项与跳过项一起计入进度。
    val effectiveCompleted=(completedActual+state.skipped).intersect(plan.map{it.id}.toSet())
    // Writes the recomputed completion back whenever it differs from the stored set, so a step
    // whose permission was revoked becomes undone again. It does nothing once the setup is
    // finished or while another save runs, and it restarts when any of its keys changes.
    LaunchedEffect(checksByStep,state.completed,state.finished){val completed=completedActual;if(!state.finished&&completed!=state.completed&&!writing)save(repo,writingState,scope,{current->current.copy(completed=completed)})}
    // Runs once when the screen enters composition, with the values of that first composition; an
    // unfinished setup always leaves summary mode here.
    LaunchedEffect(Unit){if(!state.finished)summary=false
        // A started, unfinished setup with no current step is pointed at the first step not
        // counted as done.
        if(state.started&&!state.finished&&state.current.isBlank()){val current=plan.firstOrNull{it.id!in effectiveCompleted}
        if(current!=null)save(repo,writingState,scope,{it.copy(current=current.id)})
        else if(plan.isNotEmpty())save(repo,writingState,scope,{it.copy(finished=true)}){summary=true}}}
    // Prefers the stored current step, then the first step not counted as done, then the last
    // step; the result is null only for an empty plan.
    val step=plan.firstOrNull{it.id==state.current}?:plan.firstOrNull{it.id !in effectiveCompleted}?:plan.lastOrNull()
    SideEffect{
        // Published after each successful composition so the repository knows which step is on
        // screen; selection and summary modes publish null.
        repo.currentSetupStep = if (editing || summary) null else step
    }
    val progress =
        if (plan.isEmpty()) 0f else effectiveCompleted.size.toFloat() / plan.size.toFloat()
    val animatedProgress by animateFloatAsState(
        targetValue = progress,
        animationSpec = tween(180),
        label = "快速设置进度",
    )
    // A new ScrollState, starting at the top, is created whenever the mode, the step or the resume
    // tick changes.
    val scrollState = remember(editing, summary, step?.id, repo.resumeTick) { ScrollState(0) }
    // A non-zero bottom IME inset means the keyboard is showing; the bottom action bar is left out
    // while it is.
    val keyboardVisible = WindowInsets.ime.getBottom(LocalDensity.current) > 0
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {

        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(scrollState),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = when {
                    editing -> "你希望LightXG帮你做什么？"
                    summary -> "快速设置进度"
                    else -> step?.title ?: "快速设置"
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
                fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
                style = MaterialTheme.typography.headlineSmall,
            )
            LinearProgressIndicator(
                progress = { animatedProgress },
                modifier = Modifier
                    .fillMaxWidth(0.75f)
                    .height(5.dp),
                color = MaterialTheme.colorScheme.primary,
                trackColor = complementaryCourseColor(MaterialTheme.colorScheme.primary)
            )
            // The count includes skipped steps, the same set that drives the progress bar.
            if (!editing) Text(
                "已完成${effectiveCompleted.size}项，共${plan.size}项（含跳过项）",
                style = MaterialTheme.typography.labelMedium
            )
            when {
                editing -> {
                    Text(
                        "按需多选。确认前不会申请权限或修改功能开关。",
                        style = MaterialTheme.typography.bodySmall
                    ); SettingsFrame {
                        Text(
                            "按自己的课表与学校应用习惯设置 LightXG。",
                            fontWeight = FontWeight.SemiBold
                        )
                        Text(
                            "全部为可选项，之后仍可在设置中逐项调整。",
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        // Marks the setup started and finished in one write; close runs only after
                        // that write completes.
                        TextButton(enabled = !writing, onClick = {
                            save(repo, writingState, scope, { it.copy(started = true, finished = true) }, close)
                        }) { Text("不需要快速设置") }
                    }
                    // Every step in the enum is offered, not only the planned ones, and tapping
                    // flips the id in the draft only.
                    QuickSetupStep.entries.forEach { item ->
                        val chosen = item.id in draftSelected; val itemColor = if (chosen) {
                            MaterialTheme.colorScheme.onPrimary
                        } else {
                            MaterialTheme.colorScheme.onSurface
                        }; ContentSurface(
                            modifier = Modifier
                                .fillMaxWidth()
                                .toggleable(
                                    value = chosen,
                                    role = Role.Checkbox,
                                    onValueChange = {
                                        draftSelected = if (chosen) {
                                            draftSelected - item.id
                                        } else {
                                            draftSelected + item.id
                                        }
                                    }
                                ), shape = RoundedCornerShape(22.dp), color = if (chosen) {
                                MaterialTheme.colorScheme.primary
                            } else {
                                MaterialTheme.colorScheme.surface
                            }, contentColor = itemColor
                        ) {
                            Row(
                                Modifier
                                    .padding(14.dp)
                                    .fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(14.dp),
                            ) {
                                // onCheckedChange is null because the whole surface is toggleable
                                // with Role.Checkbox; the box only mirrors the state.
                                Checkbox(
                                    checked = chosen,
                                    onCheckedChange = null,
                                    modifier = Modifier.size(24.dp),
                                )
                                Column(
                                    Modifier.weight(1f),
                                    verticalArrangement = Arrangement.spacedBy(4.dp)
                                ) {
                                    Text(
                                        item.title,
                                        fontWeight = FontWeight.SemiBold, maxLines = 1
                                    )
                                    Text(
                                        item.description,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        maxLines = 1, style = MaterialTheme.typography.bodySmall
                                    )
                                }
                            }
                        }
                    }
                    // quickSetupPlan can add the COURSES step for features that need timetable
                    // data; the hint appears when the plan has that step while the draft lacks the
                    // "courses" id.
                    if (quickSetupPlan(draftSelected.toSet())
                            .any { it == QuickSetupStep.COURSES } && "courses" !in draftSelected)
                        Text(
                            "所选功能需要课表信息，已为你加入课表设置。",
                            color = MaterialTheme.colorScheme.primary
                        )
                }

                summary -> SettingsGroup(if (state.finished) "快速设置已完成" else "这些项目可稍后完成") {
                    plan.forEachIndexed { index, item ->
                        val done = item.id in effectiveCompleted
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .then(
                                    if (!done) {
                                        // Only steps not yet counted as done, skipped ones
                                        // included, are tappable. A tap writes current as that
                                        // step, clears finished, and leaves the summary after the
                                        // write.
                                        Modifier.clickable(enabled = !writing) {
                                            save(repo, writingState, scope, { current ->
                                                current.copy(current = item.id, finished = false)
                                            }) { summary = false }
                                        }
                                    } else {
                                        Modifier
                                    }
                                )
                                .padding(
                                    horizontal = 16.dp,
                                    vertical = 12.dp)
                        ) {
                            // A divider goes above every row except the first, drawn at the top
                            // edge of the box.
                            if (index > 0) HorizontalDivider(
                                Modifier.align(
                                    Alignment.TopCenter
                                ), color = MaterialTheme.colorScheme.outlineVariant
                            )
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    item.title,
                                    Modifier.weight(1f),
                                    fontWeight = FontWeight.SemiBold,
                                    maxLines = 1
                                )
                                // The skipped label wins over done, and skipped steps still take
                                // the done colour because effectiveCompleted includes them.
                                Text(
                                    if (item.id in state.skipped) "跳过" else if (done) "已完成" else "未完成",
                                    color = if (done) {
                                        setupGreen
                                    } else {
                                        MaterialTheme.colorScheme.onSurfaceVariant
                                    },
                                    style = MaterialTheme.typography.labelMedium
                                )
                            }
                        }
                    }
                }

                // key gives each step its own remembered state, so the semester field or slider
                // draft does not carry over to the next step.
                step != null -> key(step.id) {
                    // Computed again because checksByStep keeps only one pass flag per step, while
                    // the rows need each check.
                    val (systemChecks, appChecks) = quickSetupScreenChecks(
                        context,
                        notificationGranted,
                        exactAlarmGranted,
                        batteryIgnored,
                        state,
                        prefs,
                        loggedIn,
                        academicReady,
                        repo,
                        startupUpdateEnabled,
                        step
                    )
                    SettingsGroup("系统权限") {
                        systemChecks.forEachIndexed { index, check ->
                            Box(
                                Modifier
                                    .fillMaxWidth()
                                    .padding(
                                        horizontal = 16.dp,
                                        vertical = 12.dp)) {
                                if (index > 0) HorizontalDivider(
                                    Modifier.align(
                                        Alignment.TopCenter
                                    ), color = MaterialTheme.colorScheme.outlineVariant
                                )
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(
                                        check.title,
                                        modifier = Modifier.weight(1f),
                                        color = if (check.done) setupGreen else MaterialTheme.colorScheme.error,
                                    )
                                    when {
                                        // The notification row always shows a button, disabled
                                        // once granted; the other rows show one only while the
                                        // check is undone.
                                        check.id == "notify" -> TextButton(
                                            enabled = !check.done,
                                            onClick = { requestNotifications(context, notificationPermission, repo) }) {
                                            Text(
                                                if (check.done) "已授权" else "前往授权"
                                            )
                                        }

                                        // The exact alarm request screen exists only on API 31 (S)
                                        // and later; on older releases the button does nothing.
                                        check.id == "exact" && !check.done -> TextButton(onClick = {
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                                                openSystemSettings(
                                                    context,
                                                    repo,
                                                    Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM).addFlags(
                                                        Intent.FLAG_ACTIVITY_NEW_TASK
                                                    )
                                                )
                                        }) {
                                            Text("设置")
                                        }

                                        // Hidden only by the system exemption, so a manually
                                        // confirmed power check still offers the request.
                                        check.id == "power" && !batteryIgnored -> TextButton(
                                            onClick = {
                                                openSystemSettings(
                                                    context,
                                                    repo,
                                                    Intent(
                                                        "android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS",
                                                        Uri.parse("package:${context.packageName}")
                                                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                                )
                                            }) {
                                            Text("申请放行")
                                        }

                                        // The first button chooses which app to launch; the second
                                        // sets pendingLaunch, which opens the confirm dialog
                                        // further down.
                                        check.id.startsWith("open:") && !check.done -> {
                                            TextButton(onClick = { launchDialog = true }) {
                                                Text(launchApps[launchTarget] ?: launchTarget)
                                            }
                                            TextButton(onClick = { pendingLaunch = launchTarget }) {
                                                Text("前往设置")
                                            }
                                        }

                                        // Any other open system check falls back to this app's
                                        // details page.
                                        !check.done -> TextButton(onClick = { openAppInfo(context, repo) }) {
                                            Text("前往设置")
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Back from the launched app, the user confirms whether it opened; that records the test.
                    if (state.pendingTest in launchApps && repo.resumeTick > resumeToken.intValue) SettingsGroup("${launchApps[state.pendingTest]}是否已成功打开？") {
                        Row {
                            TextButton(onClick = { onAddTest(repo, writingState, scope) }) { Text("已打开") }
                            TextButton(onClick = { onClearTest(repo, writingState, scope) }) { Text("未打开/重试") }
                        }
                    }
                    SettingsGroup("App内设置") {
                        appChecks.forEachIndexed { index, check ->
                            Box(
                                Modifier
                                    .fillMaxWidth()
                                    .padding(
                                        horizontal = 16.dp,
                                        vertical = 12.dp)) {
                                if (index > 0) HorizontalDivider(
                                    Modifier.align(
                                        Alignment.TopCenter
                                    ),
                                    color = MaterialTheme.colorScheme.outlineVariant
                                )
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(
                                        check.title,
                                        modifier = Modifier.weight(1f),
                                        color = if (check.done) setupGreen else MaterialTheme.colorScheme.error
                                    )
                                    if (step.background && check.title == "NTP干预减少" && !check.done)
                                        TextButton(onClick = {
                                            openSystemSettings(
                                                context,
                                                repo,
                                                Intent(
                                                    Settings.ACTION_DATE_SETTINGS
                                                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                            )
                                        }) {
                                            Text(
                                                "前往设置"
                                            )
                                        }
                                }
                            }
                        }
                        // Passes a remembered callback that opens system screens with the shared
                        // failure message.
                        QuickSetupControls(step, repo, navigate, remember(context, repo) { appSetupAction(context, repo) })
                    }
                    // Reselecting starts from the stored selection and discards any earlier draft.
                    TextButton(
                        onClick = {
                            draftSelected = state.selected
                            editing = true
                        }) {
                        Text(
                            "重新选择", color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }
            if (repo.storageError.isNotBlank())
                Text(
                    repo.storageError,
                    color = MaterialTheme.colorScheme.error
                )
            Spacer(Modifier.height(16.dp))
        }
        if (!keyboardVisible)
            ContentSurface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
                shape = RoundedCornerShape(20.dp)
            ) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .navigationBarsPadding()
                        .padding(
                            horizontal = 16.dp,
                            vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    // Disabled while any save is running.
                    TextButton(onClick = close, enabled = !writing) { Text("关闭") }
                    Spacer(Modifier.weight(1f))
                    when {
                        editing -> {
                            // Discarding is offered only for a setup that was already started, and
                            // it restores the draft from the stored selection.
                            if (state.started) TextButton(enabled = !writing, onClick = {
                                editing = false
                                draftSelected = state.selected
                            }) {
                                Text(
                                    "放弃修改"
                                )
                            }
                            // The draft is captured before selection mode is left, so the write
                            // uses what the user picked.
                            Button(
                                enabled = !writing, shape = RoundedCornerShape(22.dp), onClick = {
                                    val chosen = draftSelected
                                    editing = false
                                    save(repo, writingState, scope, { current ->
                                        val chosenPlan = quickSetupPlan(chosen)
                                        current.copy(
                                            started = true,
                                            selected = chosen,
                                            current = chosenPlan.firstOrNull { item ->
                                                item.id !in current.completed &&
                                                        item.id !in current.skipped
                                            }?.id ?: chosenPlan.lastOrNull()?.id.orEmpty(),
                                            finished = chosenPlan.isEmpty())
                                    }) { if (chosen.isEmpty()) close() }
                                }) {
                                // A small spinner replaces the label while any save runs.
                                if (writing) {
                                    CircularProgressIndicator(
                                        modifier = Modifier
                                            .size(18.dp)
                                            .padding(4.dp), strokeWidth = 2.dp
                                    )
                                } else Text(if (draftSelected.isEmpty()) "关闭" else "开始设置")
                            }
                        }

                        // completeHome is called only for a finished setup, after close, with the
                        // centre recorded at the button's latest layout.
                        summary -> Button(
                            modifier = Modifier.onGloballyPositioned { homeCenter = it.boundsInRoot().center },
                            onClick = {
                                close()
                                if (state.finished) completeHome(homeCenter)
                            }, shape = RoundedCornerShape(22.dp)
                        ) { Text("完成") }

                        step != null -> {
                            // Opens the skip dialog with the titles of this step's undone checks
                            // joined by "、".
                            TextButton(enabled = !writing, onClick = {
                                val (systemChecks, appChecks) = quickSetupScreenChecks(
                                    context,
                                    notificationGranted,
                                    exactAlarmGranted,
                                    batteryIgnored,
                                    state,
                                    prefs,
                                    loggedIn,
                                    academicReady,
                                    repo,
                                    startupUpdateEnabled,
                                    step
                                )
                                // 跳过前列出本步骤仍未完成的检查项。
                                skipMessage = (systemChecks + appChecks).filterNot { it.done }
                                    .joinToString("、") { it.title }
                            }) { Text("跳过") }
                            // The next step is the first planned step other than this one that is
                            // neither still-passing complete nor skipped, so it can be an earlier
                            // step that was left open.
                            val next = plan.firstOrNull {
                                it.id != step.id && it.id !in completedActual && it.id !in state.skipped
                            }
                            // Enabled only while every check of this step passes. The write adds
                            // the step to completed and moves to next; with no next step it marks
                            // the setup finished and opens the summary, as for plan A, B on step B
                            // with A done.
                            Button(
                                enabled = !writing && checksByStep[step.id] == true,
                                shape = RoundedCornerShape(22.dp),
                                onClick = {
                                    save(repo, writingState, scope, { current ->
                                        current.copy(
                                            completed = current.completed + step.id,
                                            current = next?.id.orEmpty(),
                                            finished = next == null,
                                        )
                                    }) { if (next == null) summary = true }
                                }
                            ) { Text(if (next != null) "下一步" else "完成") }
                        }
                    }
                }
            }
    }
    skipMessage?.let { message ->
        CampusAlertDialog(
            onDismissRequest = { skipMessage = null },
            title = { Text("跳过这一步？") },
            text = { Text(message) },
            confirmButton = {
                TextButton(onClick = {
                    skipMessage = null
                    if (step != null) {
                        // When the skip is confirmed, the next step is recomputed from the stored
                        // selection by the same rule as the next button, and the step is recorded
                        // as skipped instead of completed.
                        val next = quickSetupPlan(state.selected).firstOrNull {
                            it.id != step.id && it.id !in completedActual && it.id !in state.skipped
                        }
                        save(repo, writingState, scope, { current ->
                            current.copy(
                                skipped = current.skipped + step.id,
                                current = next?.id.orEmpty(),
                                finished = next == null,
                            )
                        }) { if (next == null) summary = true }
                    }
                }) { Text("跳过") }
            },
            dismissButton = { TextButton(onClick = { skipMessage = null }) { Text("取消") } },
        )
    }
    if (launchDialog)
        CampusAlertDialog(
            onDismissRequest = { launchDialog = false },
            title = { Text("选择学校应用") },
            text = { Text("快速设置会打开所选应用，方便你确认它的后台设置。") },
            confirmButton = {
                Column {
                    // Choosing an app only changes launchTarget; nothing is launched until the
                    // second button is used.
                    launchApps.forEach { (packageName, label) ->
                        TextButton(onClick = {
                            launchTarget = packageName
                            launchDialog = false
                        }) { Text(label) }
                    }
                }
            },
        )
    // launchAction saves the package as the pending test before opening it. An app that is not
    // installed or has no launcher activity only gets a message, but launchCount still increases.
    pendingLaunch?.let { target ->
        CampusAlertDialog(
            onDismissRequest = { pendingLaunch = null },
            title = { Text("打开应用") },
            text = { Text("即将打开${launchApps[target] ?: target}。") },
            confirmButton = {
                TextButton(onClick = {
                    pendingLaunch = null
                    launchCount++
                    launchAction(context, target, repo, launchMessage, resumeToken, writingState, scope)()
                }) { Text("打开") }
            },
        )
    }
}

// Settings-group content for the quick setup checks, their button actions, and the shortcut
// confirmation row. Declared elsewhere in this file: setPowerConfirmed, isPowerDialogShown,
// resumeTick, launchSystemSettings, save, openAppButtonContent, saveAndCheck, saveAndRetry,
// SetupCheckRow, setOpenAppTarget, requestNotificationPermission.

@Composable
private fun ColumnScope.settingsGroupContent(
    checks: List<SetupCheck>,
    step: QuickSetupStep,
    state: QuickSetupState,
    repository: CampusRepository,
    context: Context,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    exactOk: Boolean,
    scope: CoroutineScope,
    powerConfirmed: MutableState<Boolean>,
    showPowerDialog: MutableState<Boolean>,
    local: MutableState<Boolean>,
    openAppTarget: MutableState<String?>,
    resumeToken: MutableIntState
) {
    // With no system checks, a single hint line is shown instead.
    if (checks.isEmpty()) { Text("该功能无需任何系统权限") }
    checks.forEach { check ->
        SetupCheckRow(check)
        // Each check row is followed by the actions for its id: the power check offers a manual
        // confirmation, the exact and notify checks link to their grant screens, and "open:"
        // checks choose the launch target.
        when (check.id) {
            "power" -> {
                // Sets only the local powerConfirmed state; the stored confirmation is written by
                // confirmPower.
                OutlinedButton(
                    onClick = { powerConfirmed.value = true }
                ) { Text("手动检查") }
                // The re-check button appears only when exactOk is false, the stored state has no
                // confirmation and showPowerDialog is set.
                if (!exactOk && !state.powerConfirmed && showPowerDialog.value) {
                    TextButton(
                        onClick = { confirmPower(repository, local, scope) }
                    ) { Text("确认已处理，重新检查") }
                }
            }
            "exact" -> if (!check.done) OutlinedButton(onClick = { requestExactAlarm(context, repository) }) { Text("前往授权") }
            "notify" -> {
                if (!check.done) OutlinedButton(onClick = { requestNotifications(context, launcher, repository) }) { Text("允许通知") }
                // The settings link stays visible after the permission is granted, so per-channel
                // changes remain reachable.
                TextButton(onClick = { openNotificationSettings(context, repository) }) { Text("前往通知设置") }
            }
            else -> if (check.id.startsWith("open:")) {
                // Sets the target to the package name taken from the check id.
                OutlinedButton(onClick = { openAppCheck(check, openAppTarget) }) { TestCheckLabel(check) }
            }
        }
    }
    if (step == QuickSetupStep.SHORTCUTS) {
        // Ask for confirmation only after returning from the launched app
        if (state.pendingTest in launchApps && repository.resumeTick > resumeToken.intValue) {
            Text("${launchApps[state.pendingTest]}是否已成功打开？请返回后确认。")
            Row {
                TextButton(onClick = { onAddTest(repository, local, scope) }) { Text("已打开") }
                TextButton(onClick = { onClearTest(repository, local, scope) }) { Text("未打开/重试") }
            }
        }
    }
}

private fun openNotificationSettings(context: Context, repository: CampusRepository) {
    // The action and extra strings are the values of Settings.ACTION_APP_NOTIFICATION_SETTINGS and
    // Settings.EXTRA_APP_PACKAGE, so this opens the same page as the fallback in
    // requestNotifications.
    openSystemSettings(context, repository, Intent("android.settings.APP_NOTIFICATION_SETTINGS").putExtra("android.provider.extra.APP_PACKAGE", context.packageName))
}

private fun requestExactAlarm(context: Context, repository: CampusRepository) {
    // The action string is the value of Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, with a
    // package URI for this app; below API 31 nothing happens.
    if (Build.VERSION.SDK_INT >= 31) openSystemSettings(context, repository, Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM", Uri.parse("package:" + context.packageName)))
}

/**
 * Writes the manual power confirmation through save; once stored, it satisfies the power check.
 */
private fun confirmPower(repository: CampusRepository, state: MutableState<Boolean>, scope: CoroutineScope) = save(repository, state, scope, { it.copy(powerConfirmed = true) })
/**
 * "open:pkg" yields "pkg".
 */
private fun openAppCheck(check: SetupCheck, target: MutableState<String?>) { target.value = check.id.removePrefix("open:") }

private fun selectChoices(
    selectedApps: MutableState<List<String>>,
): (QuickSetupState) -> QuickSetupState =
    { state -> state.select(selectedApps.value.toSet()) }

private fun finishSetup(
    state: QuickSetupState,
    isSaving: MutableState<Boolean>,
    finished: MutableState<Boolean>,
) {
    // Clears the saving flag, then mirrors the stored finished flag into local state.
    isSaving.setSaving(false)
    finished.setFinished(state.finished)
}

private fun pressOffsetCallback(
    onPress: (Offset) -> Unit,
    pressOffset: MutableState<Offset>,
): () -> Unit =
    {
        onPress(pressOffset.pressOffset())
    }

private fun onPlacedOffset(
    pressOffset: MutableState<Offset>,
    coordinates: LayoutCoordinates,
) {
    val bounds = coordinates.boundsInRoot()
    // Stores the centre of the laid-out node in root coordinates.
    pressOffset.setPressOffset(bounds.center)
}

private fun advanceOrShowChecks(
    checkByKey: Map<String, Boolean>,
    step: QuickSetupStep,
    state: QuickSetupState,
    selectedApps: Set<String>,
    finished: MutableState<Boolean>,
    repository: CampusRepository,
    isSaving: MutableState<Boolean>,
    scope: CoroutineScope,
    context: Context,
    notificationGranted: Boolean,
    batteryOptionIgnored: Boolean,
    linked: Boolean,
    preferences: Preferences,
    dingGranted: Boolean,
    dingTalk: Boolean,
    examModeSupported: Boolean,
    message: MutableState<String>,
) {
    // A passing step advances with notificationPermission set to true; otherwise the undone checks
    // are listed instead.
    if (checkByKey[step.id] == true) {
        quickSetupScreenAdvance(step, state, selectedApps, finished, repository, isSaving, scope, true)
    } else {
        val (setupChecks, appChecks) = quickSetupScreenChecks(
            context,
            notificationGranted,
            batteryOptionIgnored,
            linked,
            state,
            preferences,
            dingGranted,
            dingTalk,
            repository,
            examModeSupported,
            step,
        )
        // Lists every check of this step that is still open.
        val missing = (setupChecks + appChecks).filterNot { it.done }
        // Each entry puts the title and its path on two lines, with entries split by a blank line,
        // such as "A：\npa\n\nB：\npb".
        message.setMessage(missing.joinToString("\n\n") { "${it.title}：\n${it.path}" })
    }
}

private fun advanceIfDone(
    checkByKey: Map<String, Boolean>,
    step: QuickSetupStep,
    state: QuickSetupState,
    selectedApps: Set<String>,
    finished: MutableState<Boolean>,
    repository: CampusRepository,
    isSaving: MutableState<Boolean>,
    scope: CoroutineScope,
) {
    // Advances only when the step passes; otherwise nothing happens and no message is set.
    if (checkByKey[step.id] == true) {
        quickSetupScreenAdvance(step, state, selectedApps, finished, repository, isSaving, scope, true)
    }
}

@Composable
private fun RowScope.nextButtonText(
    step: QuickSetupStep,
    steps: List<QuickSetupStep>,
    isSaving: MutableState<Boolean>,
) {
    // The saving label takes priority, and the last step in steps reads as the finish label.
    Text(if (isSaving.isSaving()) "正在保存…" else if (step == steps.lastOrNull()) "完成设置" else "下一步")
}

private fun clearMessageAction(message: MutableState<String>): () -> Unit =
    { message.setMessage(null) }

@Composable
private fun messageText(value: String) {
    Text(value)
}

@Composable
private fun backButton(message: MutableState<String>) {
    // remember with no keys keeps the first lambda, which stays bound to the first message state
    // passed in.
    TextButton(onClick = remember { clearMessageDone(message) }) { Text("返回") }
}

private fun clearMessageDone(message: MutableState<String>): () -> Unit =
    { message.setMessage(null) }

@Composable
private fun nextButton(
    step: QuickSetupStep,
    selectedApps: QuickSetupState,
    apps: Set<String>,
    repository: CampusRepository,
    isSaving: MutableState<Boolean>,
    message: MutableState<String>,
    scope: CoroutineScope,
    finished: MutableState<Boolean>,
) {
    TextButton(
        onClick = remember(step, selectedApps, apps, repository, scope, finished) {
            nextAction(
                message = message,
                step = step,
                state = selectedApps,
                selectedApps = apps,
                isSaving = isSaving,
                repository = repository,
                finished = finished,
                scope = scope,
            )
        },
        enabled = !isSaving.isSaving(),
    ) { Text("继续") }
}

private fun nextAction(
    message: MutableState<String>,
    step: QuickSetupStep,
    state: QuickSetupState,
    selectedApps: Set<String>,
    isSaving: MutableState<Boolean>,
    repository: CampusRepository,
    finished: MutableState<Boolean>,
    scope: CoroutineScope,
): () -> Unit =
    {
        message.setMessage(null)
        quickSetupScreenAdvance(step, state, selectedApps, finished, repository, isSaving, scope, false)
    }

private fun hideDialog(dialogVisible: MutableState<Boolean>): () -> Unit =
    { dialogVisible.setDialogVisible(false) }

@Composable
private fun openSettingsButton(
    awaitingReturn: MutableState<Boolean>,
    context: Context,
    repository: CampusRepository,
    dialogVisible: MutableState<Boolean>,
) {
    TextButton(
        onClick = remember(awaitingReturn, context, repository) {
            openSettingsAction(dialogVisible, awaitingReturn, context, repository)
        },
    ) { Text("打开设置") }
}

private fun openSettingsAction(
    dialogVisible: MutableState<Boolean>,
    awaitingReturn: MutableState<Boolean>,
    context: Context,
    repository: CampusRepository,
): () -> Unit =
    {
        dialogVisible.setDialogVisible(false)
        awaitingReturn.setAwaitingReturn(true)
        openAppInfo(context, repository)
    }

private fun clearLaunchMessage(launchMessage: MutableState<String>): () -> Unit =
    { launchMessage.setLaunchMessage(null) }

@Composable
private fun launchHintText(packageName: String) {
    Text(
        "接下来会尝试打开${launchApps[packageName]}。如果系统询问是否允许LightXG启动该App，请按需要选择始终允许，然后返回LightXG确认是否成功打开。",
    )
}

@Composable
private fun launchButton(
    context: Context,
    packageName: String,
    repository: CampusRepository,
    resumeTick: MutableIntState,
    scope: CoroutineScope,
    launchMessage: MutableState<String>,
    isSaving: MutableState<Boolean>,
) {
    TextButton(
        onClick = remember(context, packageName, repository, resumeTick, scope) {
            launchAction(
                context,
                packageName,
                repository,
                launchMessage,
                resumeTick,
                isSaving,
                scope,
            )
        },
        enabled = !isSaving.isSaving(),
    ) { Text("从LightXG启动") }
}

private fun launchAction(
    context: Context,
    packageName: String,
    repository: CampusRepository,
    launchMessage: MutableState<String>,
    resumeTick: MutableIntState,
    isSaving: MutableState<Boolean>,
    scope: CoroutineScope,
): () -> Unit =
    {
        launchMessage.setLaunchMessage(null)
        val intent = context.packageManager.getLaunchIntentForPackage(packageName)
        if (intent == null) {
            repository.tell("请安装${launchApps[packageName]}")
        } else {
            // The token is taken before leaving the app, so the return raises the live resume tick
            // past it and the confirmation row appears.
            resumeTick.setResumeTick(repository.resumeTick)
            // The pending test is written first, and the app is launched only after that write
            // completes.
            save(
                repository,
                isSaving,
                scope,
                { state -> state.copy(pendingTest = packageName) },
            ) {
                // A failing startActivity reports the problem and clears the pending test with a
                // second save, which passes the guard because save clears its flag before running
                // onDone.
                runCatching { context.startActivity(intent) }
                    .onFailure {
                        repository.tell("无法打开${launchApps[packageName]}")
                        save(repository, isSaving, scope, { state -> state.copy(pendingTest = "") })
                    }
            }
        }
    }

@Composable
private fun signedInAccountSummary(account: SchoolAccount, navigate: (String) -> Unit, scope: ColumnScope) {
  // Names longer than four characters keep their first and last two, so "abcdefgh" shows
  // "ab••••gh"; shorter names are hidden entirely.
  val maskedStudentId = if (account.username.length > 4) "${account.username.take(2)}••••${account.username.takeLast(2)}" else "••••"
  Text(maskedStudentId, style = MaterialTheme.typography.titleMedium)
  Text("已登录 · 使用现有账号和课表缓存", style = MaterialTheme.typography.bodySmall)
  TextButton(onClick = { openAccountManagement(navigate) }) { Text("打开账号管理") }
}

private fun openAccountManagement(navigate: (String) -> Unit) {
  navigate.invoke("settings:accounts")
}

private fun switchToAccount(repository: CampusRepository, account: SchoolAccount) {
  repository.switchAccount(account.id)
}

@Composable
private fun savedAccountLabel(account: SchoolAccount, scope: RowScope) {
  // There is no length check here, so for short names the two ends overlap: "abc" shows
  // "ab••••bc".
  val maskedStudentId = "${account.username.take(2)}••••${account.username.takeLast(2)}"
  Text("使用已保存账号 $maskedStudentId")
}

@Composable
private fun syncCoursesButtonLabel(repository: CampusRepository, scope: RowScope) {
  // The label follows the repository's school refresh flag, switching to the syncing text while it
  // is set.
  Text(if (repository.schoolRefreshing) {
                        "正在同步课表…"
                    } else {
                        "同步本学期课表"
                    })
}

private fun readSemesterFirstWeekDate(semesterFirstWeekDate: MutableState<String>): String = semesterFirstWeekDate.value

private fun readReminderLeadMinutes(reminderLeadMinutes: MutableFloatState): Float = reminderLeadMinutes.floatValue

private fun openLearningPage(navigate: (String) -> Unit) {
  navigate.invoke("learning")
}

private fun openDormPage(navigate: (String) -> Unit) {
  navigate.invoke("dorm")
}

@Composable
private fun queryElectricityButtonLabel(repository: CampusRepository, scope: RowScope) {
  // The label follows the repository's shared refresh flag, so any running refresh shows the
  // querying text.
  Text(if (repository.refreshing) {
                    "正在查询…"
                } else {
                    "查询寝室用电"
                })
}

private fun openElectricityPage(navigate: (String) -> Unit) {
  navigate.invoke("electricity")
}

private fun openFoodPage(navigate: (String) -> Unit) {
  navigate.invoke("food")
}

private fun openFeaturesPage(navigate: (String) -> Unit) {
  navigate.invoke("features")
}

private fun openShortcutSettings(navigate: (String) -> Unit) {
  navigate.invoke("settings:shortcuts")
}

private fun openLinkSettings(navigate: (String) -> Unit) {
  navigate.invoke("settings:links")
}

private fun openAiPage(navigate: (String) -> Unit) {
  navigate.invoke("ai")
}

/**
 * Sends the same route as openShortcutSettings.
 */
private fun openShortcutSettingsDuplicate(navigate: (String) -> Unit) {
  navigate.invoke("settings:shortcuts")
}
