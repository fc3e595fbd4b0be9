package cn.lorreza.lightxgbeta.ui

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import cn.lorreza.lightxgbeta.data.CampusRepository
import cn.lorreza.lightxgbeta.domain.Preferences
import cn.lorreza.lightxgbeta.domain.QuickSetupState
import cn.lorreza.lightxgbeta.domain.QuickSetupStep
import cn.lorreza.lightxgbeta.domain.select
import kotlinx.coroutines.CoroutineScope

/**
 * Maps each launchable package to the app name shown in the launch hint and error texts; the
 * linked map keeps entries in insertion order.
 */
private val launchApps = linkedMapOf(LinkedPackage to "学习通", DingPackage to "钉钉")

/**
 * Being const, this is inlined where used, so launchApps above can read it even though it is
 * declared later in the file.
 */
private const val LinkedPackage = "com.chaoxing.mobile"

private const val DingPackage = "com.alibaba.android.rimet"

/**
 * Reads selectedApps when the transform runs, not when it is built, and the set conversion drops
 * duplicate entries.
 */
private fun selectChoices(
    selectedApps: MutableState<List<String>>,
): (QuickSetupState) -> QuickSetupState =
    { state -> select(state, selectedApps.selectedApps().toSet()) }

private fun finishSetup(
    state: QuickSetupState,
    isSaving: MutableState<Boolean>,
    finished: MutableState<Boolean>,
) {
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
    // Root-relative bounds, so for bounds (10, 20)-(110, 60) the stored offset is the center (60,
    // 40).
    val bounds = coordinates.boundsInRoot()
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
    // A step missing from checkByKey counts as not done, like an explicit false.
    if (checkByKey[step.id] == true) {
        advance(step, state, selectedApps, finished, repository, isSaving, scope, true)
    } else {
        val (setupChecks, appChecks) = checks(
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
        // Each open check becomes its title, a full-width colon and its path, with a blank line
        // between checks. With no open checks, the message is an empty string.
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
    // Does nothing unless the step is marked done.
    if (checkByKey[step.id] == true) {
        advance(step, state, selectedApps, finished, repository, isSaving, scope, true)
    }
}

@Composable
private fun RowScope.nextButtonText(
    step: QuickSetupStep,
    steps: List<QuickSetupStep>,
    isSaving: MutableState<Boolean>,
) {
    // The saving text takes priority. If steps is empty, lastOrNull is null, so the finish label
    // never shows.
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
    // Disabled while saving so a second tap cannot start another advance. message and isSaving are
    // not remember keys, so the captured lambda keeps its first instances.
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

/**
 * Clears any shown message first, and passes false to advance, whereas the automatic paths pass
 * true.
 */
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
        advance(step, state, selectedApps, finished, repository, isSaving, scope, false)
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

/**
 * awaitingReturn is set before openAppInfo runs, so it is already true when the user comes back.
 */
private fun openSettingsAction(
    dialogVisible: MutableState<Boolean>,
    awaitingReturn: MutableState<Boolean>,
    context: Context,
    repository: CampusRepository,
): () -> Unit =
    {
        dialogVisible.setDialogVisible(false)
        awaitingReturn.setAwaitingReturn(true)
        context.openAppInfo(repository)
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
            // Records the repository's tick before leaving.
            resumeTick.setResumeTick(repository.resumeTick)
            // resumePackage is saved first, and the launch is passed as save's final block.
            save(
                repository,
                isSaving,
                scope,
                { state -> state.copy(resumePackage = packageName) },
            ) {
                // startActivity may throw. On failure, the user is told and resumePackage is reset
                // to empty.
                runCatching { context.startActivity(intent) }
                    .onFailure {
                        repository.tell("无法打开${launchApps[packageName]}")
                        save(repository, isSaving, scope, { state -> state.copy(resumePackage = "") })
                    }
            }
        }
    }
