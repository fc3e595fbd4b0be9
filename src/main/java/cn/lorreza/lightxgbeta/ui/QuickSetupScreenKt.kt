package cn.lorreza.lightxgbeta.ui

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import cn.lorreza.lightxgbeta.background.CampusScheduler
import cn.lorreza.lightxgbeta.data.CampusRepository
import cn.lorreza.lightxgbeta.domain.QuickSetupStep
import cn.lorreza.lightxgbeta.domain.quickSetupPlan
import cn.lorreza.lightxgbeta.update.AppPreferences
import java.time.LocalDate

private val setupGreen = Color(0xFF399A68)

/**
 * Maps package name to the label shown in the app picker.
 */
private val launchApps = linkedMapOf("com.chaoxing.mobile" to "学习通", "com.alibaba.android.rimet" to "钉钉")

@Composable
fun QuickSetupScreen(
    repo: CampusRepository,
    navigate: (String) -> Unit,
    close: () -> Unit,
    completeHome: (Offset) -> Unit,
) {
    // The plan comes from the saved selection, not from the draft being edited.
    val context = LocalContext.current; val scope = rememberCoroutineScope(); val prefs = repo.preferences; val state = prefs.quickSetup; val plan = quickSetupPlan(state.selected)
    // Selection mode opens by default only when setup has never been started.
    var editing by rememberSaveable { mutableStateOf(!state.started) }
    var draftSelected by rememberSaveable { mutableStateOf(state.selected) }
    var summary by rememberSaveable { mutableStateOf(state.finished) }
    // Kept as a State object so the same flag can be passed to quickSetupScreenSave. While it is
    // true, the action buttons are disabled.
    val writingState = remember { mutableStateOf(false) }
    var writing by writingState
    var skipMessage by remember { mutableStateOf<String?>(null) }
    var launchDialog by remember { mutableStateOf(false) }
    // Defaults to the first entry of launchApps. linkedMapOf keeps insertion order, so the default
    // and the dialog order follow the declaration.
    var launchTarget by rememberSaveable { mutableStateOf(launchApps.keys.first()) }
    var pendingLaunch by remember { mutableStateOf<String?>(null) }
    var permissionTick by remember { mutableIntStateOf(0) }
    var updateTick by remember { mutableIntStateOf(0) }
    var launchCount by rememberSaveable { mutableIntStateOf(0) }
    var homeCenter by remember { mutableStateOf(Offset.Zero) }
    // 回到前台时重新读取启动更新检查开关。
    DisposableEffect(context) {
        // Only a LifecycleOwner context gets the observer. Otherwise the startup update switch is
        // re-read only on repo.resumeTick.
        val lifecycle = (context as? LifecycleOwner)?.lifecycle
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) updateTick++ }
        lifecycle?.addObserver(observer)
        onDispose { lifecycle?.removeObserver(observer) }
    }
    // These values are cached and re-read only when the repository resume tick or a tick below
    // changes. A permission granted elsewhere therefore shows up only after one of those ticks
    // moves.
    val notificationGranted = remember(repo.resumeTick,permissionTick){NotificationManagerCompat.from(context).areNotificationsEnabled()}
    val exactAlarmGranted = remember(repo.resumeTick,permissionTick){CampusScheduler.canExact(context)}
    val batteryIgnored = remember(repo.resumeTick,permissionTick){context.getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(context.packageName)}
    val startupUpdateEnabled = remember(repo.resumeTick,updateTick){AppPreferences.isStartupUpdateCheckEnabled(context)}
    // 授权结果返回后刷新权限状态。
    val notificationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()){ permissionTick++ }
    val active = prefs.activeAccount;val account=prefs.accounts.firstOrNull{it.id==active}
    // No active account, an unauthenticated one, one that cannot sync, or a blocked login all
    // count as not logged in.
    val loggedIn=account?.authenticated==true&&account.canSync&&!account.loginBlocked
    // 账号可同步、课表已更新且学期日期有效时才视为教务就绪。
    val academicReady=loggedIn&&!repo.schoolRefreshing&&repo.lastCourseUpdate>0&&prefs.semesterConfirmed&&runCatching{LocalDate.parse(prefs.semester)}.isSuccess
    // Maps each step id to whether every system and app check passes. A step with no checks counts
    // as done, because all() on an empty list is true.
    val checksByStep=plan.associate{step->
        val (systemChecks,appChecks)=quickSetupScreenChecks(context,notificationGranted,exactAlarmGranted,batteryIgnored,state,prefs,loggedIn,academicReady,repo,startupUpdateEnabled,step)
        step.id to (systemChecks+appChecks).all{it.done}
    }
    // A step counts as completed only while its checks pass right now. For example, turning
    // notifications off again after finishing that step drops it from progress and from the
    // completed list.
    val completedActual=state.completed.filter{checksByStep[it]==true}.toSet()
    // 仍然有效的已完成项与跳过项一起计入进度。
    val effectiveCompleted=(completedActual+state.skipped).intersect(plan.map{it.id}.toSet())
    // Prunes saved completions down to steps whose checks still pass. completedActual is a subset
    // of state.completed, so this can only remove ids. Once the save lands, the two sets are equal
    // and the effect stops writing, which prevents a save loop. It is skipped after the setup is
    // finished and while another write is in flight.
    LaunchedEffect(checksByStep,state.completed,state.finished){val completed=completedActual;if(!state.finished&&completed!=state.completed&&!writing)quickSetupScreenSave(repo,writingState,scope,{current->current.copy(completed=completed)})}
    // Runs once per entry to the screen. A restored summary flag is cleared unless the saved state
    // is finished.
    LaunchedEffect(Unit){if(!state.finished)summary=false
        // A started setup with no current step resumes at the first step that is neither completed
        // nor skipped. If none is left and the plan is not empty, it is marked finished and the
        // summary opens. An empty plan is left untouched.
        if(state.started&&!state.finished&&state.current.isBlank()){val current=plan.firstOrNull{it.id!in effectiveCompleted}
        if(current!=null)quickSetupScreenSave(repo,writingState,scope,{it.copy(current=current.id)})
        else if(plan.isNotEmpty())quickSetupScreenSave(repo,writingState,scope,{it.copy(finished=true)}){summary=true}}}
    // Fallback order is the saved current step, then the first unfinished step, then the last step
    // of the plan. The result is null only when the plan is empty.
    val step=plan.firstOrNull{it.id==state.current}?:plan.firstOrNull{it.id !in effectiveCompleted}?:plan.lastOrNull()
    // Publishes the visible step to the repository after each successful composition. It is null
    // while choosing items or on the summary, where no single step is active.
    SideEffect{
        repo.currentSetupStep = if (editing || summary) null else step
    }
    val progress =
        if (plan.isEmpty()) 0f else effectiveCompleted.size.toFloat() / plan.size.toFloat()
    val animatedProgress by animateFloatAsState(
        targetValue = progress,
        animationSpec = tween(180),
        label = "快速设置进度",
    )
    // A new ScrollState is created, scrolled to the top, whenever the mode, the step or the resume
    // tick changes.
    val scrollState = remember(editing, summary, step?.id, repo.resumeTick) { ScrollState(0) }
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
            // The count includes skipped items, matching the progress bar.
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
                        // Marks the setup both started and finished so it is not offered again,
                        // then closes.
                        TextButton(enabled = !writing, onClick = {
                            quickSetupScreenSave(repo, writingState, scope, { it.copy(started = true, finished = true) }, close)
                        }) { Text("不需要快速设置") }
                    }
                    // Every step is offered, not just those in the current plan.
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
                                        item.work,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        maxLines = 1, style = MaterialTheme.typography.bodySmall
                                    )
                                }
                            }
                        }
                    }
                    // Shown when the computed plan contains the courses step even though the id
                    // "courses" was not ticked. In that case another choice pulled it in.
                    if (quickSetupPlan(draftSelected.toSet())
                            .any { it == QuickSetupStep.COURSES } && "courses" !in draftSelected)
                        Text(
                            "所选功能需要课表信息，已为你加入课表设置。",
                            color = MaterialTheme.colorScheme.primary
                        )
                }

                // The summary can show without the setup being finished, for example right after
                // the plan runs out.
                summary -> SettingsGroup(if (state.finished) "快速设置已完成" else "这些项目可稍后完成") {
                    plan.forEachIndexed { index, item ->
                        val done = item.id in effectiveCompleted
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .then(
                                    if (!done) {
                                        // Tapping an unfinished item reopens setup at that step,
                                        // clears finished, and leaves the summary once the save
                                        // completes.
                                        Modifier.clickable(enabled = !writing) {
                                            quickSetupScreenSave(repo, writingState, scope, { current ->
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
                                // Skipped items read "跳过" but share the green colour of completed
                                // ones, because both count as done.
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

                // Keying by step id discards state remembered inside one step when the step
                // changes.
                step != null -> key(step.id) {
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
                                        check.label,
                                        modifier = Modifier.weight(1f),
                                        color = if (check.done) setupGreen else MaterialTheme.colorScheme.error,
                                    )
                                    when {
                                        // On Android 13 and later notifications need the runtime
                                        // permission, and its result bumps permissionTick. Older
                                        // versions have no runtime permission, so the app's
                                        // notification settings page opens and the state refreshes
                                        // on resume.
                                        step == QuickSetupStep.NOTIFICATION -> TextButton(
                                            enabled = !check.done,
                                            onClick = {
                                                if (Build.VERSION.SDK_INT >=
                                                    Build.VERSION_CODES.TIRAMISU
                                                ) {
                                                    notificationPermission.launch(
                                                        Manifest.permission.POST_NOTIFICATIONS
                                                    )
                                                } else {
                                                    context.startActivity(
                                                        Intent(
                                                            Settings.ACTION_APP_NOTIFICATION_SETTINGS
                                                        ).putExtra(
                                                            Settings.EXTRA_APP_PACKAGE,
                                                            context.packageName
                                                        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                                    )
                                                }
                                            }) {
                                            Text(
                                                if (check.done) "已授权" else "前往授权"
                                            )
                                        }

                                        // The exact alarm settings screen exists only from Android
                                        // 12. Below that the button does nothing.
                                        step == QuickSetupStep.ALARM && check.openSettings -> TextButton(onClick = {
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                                                context.startActivity(
                                                    Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM).addFlags(
                                                        Intent.FLAG_ACTIVITY_NEW_TASK
                                                    )
                                                )
                                        }) {
                                            Text("设置")
                                        }

                                        // Opens the system prompt to exempt this package from
                                        // battery optimization. The package: URI names this app.
                                        step == QuickSetupStep.BATTERY && !batteryIgnored -> TextButton(
                                            onClick = {
                                                context.startActivity(
                                                    Intent(
                                                        "android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS",
                                                        Uri.parse("package:${context.packageName}")
                                                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                                )
                                            }) {
                                            Text("申请放行")
                                        }

                                        // First pick a school app in a dialog, then confirm in a
                                        // second dialog before it is launched.
                                        step == QuickSetupStep.APPS && !check.done -> {
                                            TextButton(onClick = { launchDialog = true }) {
                                                Text(launchApps[launchTarget] ?: launchTarget)
                                            }
                                            TextButton(onClick = { pendingLaunch = launchTarget }) {
                                                Text("前往设置")
                                            }
                                        }

                                        // Fallback for any other failing system check that asks
                                        // for settings: the app details page.
                                        !check.done && check.openSettings -> TextButton(onClick = {
                                            context.startActivity(
                                                Intent(
                                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                                    Uri.parse("package:${context.packageName}")
                                                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                            )
                                        }) {
                                            Text("前往设置")
                                        }
                                    }
                                }
                            }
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
                                    // App checks flagged openSettings always show green and
                                    // navigate to the step's route instead of showing a pass or
                                    // fail colour.
                                    if (check.openSettings) Box(
                                        Modifier
                                            .weight(1f)
                                            .clickable {
                                                navigate(step.route)
                                            }) {
                                        Text(
                                            check.label,
                                            color = setupGreen
                                        )

                                    } else Text(
                                        check.label,
                                        modifier = Modifier.weight(1f),
                                        color = if (check.done) setupGreen else MaterialTheme.colorScheme.error
                                    )
                                    // Matched by label text, so the date settings button
                                    // disappears if the label produced by quickSetupScreenChecks
                                    // changes.
                                    if (step == QuickSetupStep.BACKGROUND && check.label == "NTP干预减少" && !check.done)
                                        TextButton(onClick = {
                                            context.startActivity(
                                                Intent(
                                                    Settings.ACTION_DATE_SETTINGS
                                                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                            )
                                        }) {
                                            Text(
                                                "前往设置"
                                            )
                                        }
                                    if (check.openSettings) Text(
                                        " ›",
                                        color = setupGreen,
                                        modifier = Modifier.padding(start = 6.dp)
                                    )
                                }
                            }
                        }
                    }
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
        // Hidden while the keyboard is up so the bar does not cover the scrolling content.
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
                    TextButton(onClick = close, enabled = !writing) { Text("关闭") }
                    Spacer(Modifier.weight(1f))
                    when {
                        editing -> {
                            // Discarding is offered only after setup was started once. It restores
                            // the draft from the saved selection.
                            if (state.started) TextButton(enabled = !writing, onClick = {
                                editing = false
                                draftSelected = state.selected
                            }) {
                                Text(
                                    "放弃修改"
                                )
                            }
                            // The draft is captured before editing is switched off. The saved
                            // current step is the first chosen step not already completed or
                            // skipped, otherwise the last step, otherwise empty. An empty
                            // selection saves as finished and closes the screen after the write.
                            Button(
                                enabled = !writing, shape = RoundedCornerShape(22.dp), onClick = {
                                    val chosen = draftSelected
                                    editing = false
                                    quickSetupScreenSave(repo, writingState, scope, { current ->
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
                                if (writing) {
                                    CircularProgressIndicator(
                                        modifier = Modifier
                                            .size(18.dp)
                                            .padding(4.dp), strokeWidth = 2.dp
                                    )
                                } else Text(if (draftSelected.isEmpty()) "关闭" else "开始设置")
                            }
                        }

                        // Records the button centre in root coordinates. It is handed to
                        // completeHome only when the saved state is finished, after close() has
                        // been called.
                        summary -> Button(
                            modifier = Modifier.onGloballyPositioned { homeCenter = it.boundsInRoot().center },
                            onClick = {
                                close()
                                if (state.finished) completeHome(homeCenter)
                            }, shape = RoundedCornerShape(22.dp)
                        ) { Text("完成") }

                        step != null -> {
                            // This button only lists the checks still failing. The skip itself is
                            // saved from the dialog's confirm button.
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
                                    .joinToString("、") { it.label }
                            }) { Text("跳过") }
                            // Excludes this step and every completed or skipped one. Null means
                            // this is the last open step, so confirming finishes setup and shows
                            // the summary.
                            val next = plan.firstOrNull {
                                it.id != step.id && it.id !in completedActual && it.id !in state.skipped
                            }
                            Button(
                                enabled = !writing && checksByStep[step.id] == true,
                                shape = RoundedCornerShape(22.dp),
                                onClick = {
                                    quickSetupScreenSave(repo, writingState, scope, { current ->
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
                        // Same rule as the next button, except that the step is recorded in
                        // skipped instead of completed.
                        val next = quickSetupPlan(state.selected).firstOrNull {
                            it.id != step.id && it.id !in completedActual && it.id !in state.skipped
                        }
                        quickSetupScreenSave(repo, writingState, scope, { current ->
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
                    launchApps.forEach { (packageName, label) ->
                        TextButton(onClick = {
                            launchTarget = packageName
                            launchDialog = false
                        }) { Text(label) }
                    }
                }
            },
        )
    // getLaunchIntentForPackage returns null when the app is not installed or has no launcher
    // activity. In that case nothing opens, but launchCount still increases.
    pendingLaunch?.let { target ->
        CampusAlertDialog(
            onDismissRequest = { pendingLaunch = null },
            title = { Text("打开应用") },
            text = { Text("即将打开${launchApps[target] ?: target}。") },
            confirmButton = {
                TextButton(onClick = {
                    pendingLaunch = null
                    launchCount++
                    context.packageManager.getLaunchIntentForPackage(target)?.let {
                        context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }
                }) { Text("打开") }
            },
        )
    }
}
