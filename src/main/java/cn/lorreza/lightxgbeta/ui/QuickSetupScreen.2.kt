package cn.lorreza.lightxgbeta.ui

import android.app.NotificationManager
import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cn.lorreza.lightxgbeta.data.CampusRepository
import cn.lorreza.lightxgbeta.data.LearningAccount
import cn.lorreza.lightxgbeta.data.RequestDiagnostics
import cn.lorreza.lightxgbeta.domain.Preferences
import cn.lorreza.lightxgbeta.domain.QuickSetupState
import cn.lorreza.lightxgbeta.domain.QuickSetupStep
import cn.lorreza.lightxgbeta.domain.advance
import kotlinx.coroutines.CoroutineScope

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
    val setup = mutableListOf<SetupCheck>()
    val deferred = mutableListOf<SetupCheck>()
    if (step.school || step.background ||
        step in setOf(QuickSetupStep.UPDATES, QuickSetupStep.AI)
    ) {
        // Network access is always reported as granted, so this check never blocks a step.
        setup += SetupCheck("network", "网络访问", true, "安装时由系统授予")
    }
    if (step.background) {
        // Any background step not listed here, weather included, is checked against the "weather"
        // channel.
        val channel = when (step) {
            QuickSetupStep.LESSONS -> "lessons"
            QuickSetupStep.EXAMS -> "exams"
            QuickSetupStep.HOMEWORK -> "homework"
            QuickSetupStep.ELECTRICITY -> "electricity"
            else -> "weather"
        }
        // Only a channel explicitly set to IMPORTANCE_NONE counts as off; a channel that does not
        // exist yet leaves importance null, which counts as enabled.
        val enabled = context
            .getSystemService(NotificationManager::class.java)
            .getNotificationChannel(channel)
            ?.importance
            ?.let { it == NotificationManager.IMPORTANCE_NONE } != true
        setup += SetupCheck("notify", "通知权限", hasPostNotifications && enabled, "设置-权限管理-通知")
        setup += SetupCheck("exact", "精确闹钟", hasExactAlarm, "设置-权限管理-精确闹钟")
        val desc = when {
            batteryExempt -> "系统电池优化已豁免；厂商自启动设置仍需自行核对"
            state.powerConfirmed -> "已手动确认，系统无法保证核实全部厂商限制"
            else -> "请按手机系统说明设置"
        }
        // Either the system battery exemption or the user's manual confirmation is enough to pass.
        setup += SetupCheck("power", "电源使用无限制", batteryExempt || state.powerConfirmed, "设置-电源策略-系统电源设置", desc)
        deferred += SetupCheck("background", "允许后台更新", preferences.backgroundEnabled, "设置-电源策略-允许后台更新")
    }
    if (step.school) {
        deferred += SetupCheck("school", "数字信工账号", schoolConnected, "设置-账号管理-添加数字信工账号")
        deferred += SetupCheck("courses", "本学期课表与学期日期", coursesReady, "学业-同步课表；设置-显示与界面-课表日期")
    }
    if (step == QuickSetupStep.SHORTCUTS) {
        for ((packageName, label) in launchApps) {
            val installed = context.packageManager.getLaunchIntentForPackage(packageName) != null
            // An app that has since been uninstalled fails this check even if its launch test was
            // recorded.
            setup += SetupCheck("open:$packageName", "打开$label", installed && packageName in state.appTests, "安装${label}后，在快速设置中测试打开", "仅记录启动测试，不代表永久授权")
        }
    }
    if (step.weather) {
        // The city code must be exactly six digits, since matches tests the whole string; "12345"
        // or "1234567" both fail.
        deferred += SetupCheck("weather-key", "高德Web服务Key与天气地区", preferences.amapKey.isNotBlank() && Regex("[0-9]{6}").matches(preferences.cityCode), "设置-Key管理-高德天气")
        // The test passes only with a key, a loaded weather result and an empty error, so a stale
        // result next to a fresh error fails.
        deferred += SetupCheck("weather-test", "天气连接检查", preferences.amapKey.isNotBlank() && repository.weather != null && repository.weatherError.isBlank(), "设置-Key管理；首页-天气-刷新")
    }
    when (step) {
        QuickSetupStep.WEATHER -> deferred += SetupCheck("weather", "天气提醒", preferences.weatherNotifications, "设置-通知设置-天气提醒")
        QuickSetupStep.LESSONS -> deferred += SetupCheck("lesson", "上课提醒", preferences.classNotifications, "设置-通知设置-上课提醒")
        QuickSetupStep.EXAMS -> deferred += SetupCheck("exam", "考试安排提醒", preferences.examNotifications, "设置-通知设置-考试安排提醒")
        QuickSetupStep.HOMEWORK -> {
            val account: LearningAccount? = repository.learning.account
            // The account must have no pending verification, no verification flag, and a
            // verification time above zero, meaning it was verified at least once.
            deferred += SetupCheck("learning", "学习通账号", repository.learning.verification == null && account != null && !account.verificationNeeded && account.lastVerifiedAt > 0L, "设置-账号管理-添加学习通账号")
            // The sync check stays incomplete while a sync is running, even if a current snapshot
            // already exists.
            deferred += SetupCheck("learning-sync", "本学期待办同步", repository.learning.hasCurrentSnapshot && !repository.learning.busy, "学业-学习通待办-下拉刷新", "同步成功但没有作业，也视为完成")
            deferred += SetupCheck("homework", "作业到期提醒", preferences.homeworkNotifications, "设置-通知设置-作业到期提醒")
        }
        QuickSetupStep.ELECTRICITY -> {
            deferred += SetupCheck("dorm", "选择寝室", preferences.dorm != null, "寝室用电-选择寝室")
            // The query check also fails when no dorm is selected, even if an older electricity
            // result is loaded.
            deferred += SetupCheck("electricity-query", "查询并核对寝室用电", preferences.dorm != null && repository.electricity != null && repository.electricityError.isBlank(), "寝室用电-更新")
            deferred += SetupCheck("electricity", "电费提醒", preferences.electricityNotifications, "设置-通知设置-电费提醒")
        }
        QuickSetupStep.LAUNDRY -> deferred += SetupCheck("laundry", "洗衣提醒", preferences.laundryNotifications, "设置-通知设置-洗衣提醒")
        QuickSetupStep.UPDATES -> deferred += SetupCheck("updates", "自动检查更新", autoUpdateCheck, "设置-关于App-版本更新-启动时检查更新")
        QuickSetupStep.AI -> deferred += SetupCheck("ai", "AI Key与模型", preferences.deepSeekKey.isNotBlank() && preferences.aiModel.isNotBlank(), "设置-Key管理-DeepSeek AI")
        else -> Unit
    }
    // The login reminder is added after the step-specific checks, so it is always the last
    // deferred check.
    if (step in listOf(QuickSetupStep.LESSONS, QuickSetupStep.EXAMS, QuickSetupStep.HOMEWORK)) {
        deferred += SetupCheck("login", "登录失效提醒", preferences.loginNotifications, "设置-通知设置-登录失效提醒")
    }
    return setup to deferred
}

// Reports which quick setup page is currently shown.
private fun reportQuickSetupScreen(
    repository: CampusRepository,
    step: QuickSetupStep?,
    showNeeds: MutableState<Boolean>,
    showSummary: MutableState<Boolean>,
) {
    // The needs page wins over the summary, and the summary wins over the step id; with no step
    // and neither page shown, the suffix is empty.
    RequestDiagnostics.setMainScreen(
        repository.loaded,
        false,
        "quick-setup:${
            when {
                quickSetupScreenLambda2(showNeeds) -> "needs"
                quickSetupScreenLambda10(showSummary) -> "summary"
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
    // Without a current step nothing is saved and the summary stays hidden.
    if (step == null) return
    // Whether to show the summary is decided from the state passed in here, while the save lambda
    // runs advance again on the state it is given.
    val computed = advance(
        state.copy(attempted = attempted),
        step.id,
        notificationPermission,
    )
    quickSetupScreenSave(repository, control, scope, {
        advance(
            it.copy(attempted = attempted),
            step.id,
            notificationPermission,
        )
    }, { if (computed.current.isBlank()) quickSetupScreenLambda11(showSummary, true) })
}

fun quickSetupProgress(state: State<Float>): Float {
    return quickSetupScreenLambda74(state)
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
    OutlinedButton(
        onClick = { quickSetupScreenLambda143Lambda124Lambda82Lambda80Lambda79(onFinished, repository, saving, scope) },
        modifier = Modifier.fillMaxWidth(),
        enabled = !quickSetupScreenLambda13(saving),
        shape = RoundedCornerShape(16.dp),
    ) {
        quickSetupScreenLambda143Lambda124Lambda82Lambda81(saving, this)
    }
}
