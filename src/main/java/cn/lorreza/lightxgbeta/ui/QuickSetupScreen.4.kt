package cn.lorreza.lightxgbeta.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import cn.lorreza.lightxgbeta.data.CampusRepository
import cn.lorreza.lightxgbeta.domain.Preferences
import cn.lorreza.lightxgbeta.domain.QuickSetupState
import cn.lorreza.lightxgbeta.domain.QuickSetupStep
import cn.lorreza.lightxgbeta.domain.select
import kotlinx.coroutines.CoroutineScope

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
    // The message appears only for SHORTCUTS; other steps with no checks show only the controls.
    if (list.isEmpty() && step == QuickSetupStep.SHORTCUTS) Text("此功能不需要任何App内设置")
    list.forEach { SetupCheckRow(it) }
    // Built again only when context or repository changes.
    val install = remember(context, repository) { appSetupAction(context, repository) }
    QuickSetupControls(step, repository, onOpen, install)
}

/**
 * Both arguments read the old state, so the test being added is the value from before pendingTest
 * is cleared.
 */
private fun onAddTest(repository: CampusRepository, saving: MutableState<Boolean>, scope: CoroutineScope) =
    save(repository, saving, scope, { it.copy(appTests = it.appTests + it.pendingTest, pendingTest = "") })

private fun onClearTest(repository: CampusRepository, saving: MutableState<Boolean>, scope: CoroutineScope) =
    save(repository, saving, scope, { it.copy(pendingTest = "") })

private fun confirmSelection(state: QuickSetupState, selected: MutableState<List<String>>, testRunning: MutableState<Boolean>) {
    setSelectedChecks(selected, state.selected.toList()); setTestRunning(testRunning, true)
}

@Composable
private fun BoxScope.QuickSetupContent(
    onBack: () -> Unit, setup: QuickSetupState, selected: MutableState<List<String>>, repository: CampusRepository,
    scope: CoroutineScope, testRunning: MutableState<Boolean>, confirmed: MutableState<Boolean>, onOpen: (String) -> Unit,
    step: QuickSetupStep?, stepDone: Map<String, Boolean>, installedTests: Set<String>, context: Context,
    canOpen: Boolean, canTest: Boolean, hasAccess: Boolean, preferences: Preferences, showHints: Boolean, showFix: Boolean, allowSkip: Boolean,
    saving: MutableState<Boolean>, anchor: MutableState<LayoutCoordinates?>, pendingStep: MutableState<QuickSetupStep?>, list: List<SetupCheck>,
) {
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 64.dp).padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Branches are checked in this order: a running test wins over a pending save, which wins
        // over a step. With none of them, the row stays empty but keeps its 64 dp minimum height.
        if (isTestRunning(testRunning)) {
            TextButton(onBack) { Text("返回") }; Spacer(Modifier.weight(1f))
            Button(
                onClick = {
                    val selection = select(setup, selectedChecks(selected).toSet())
                    save(repository, saving, scope, { toggleCheck(selected, it) }, { applySelection(selection, testRunning, confirmed) })
                },
                enabled = selectedChecks(selected).isNotEmpty() && !isSaving(saving),
            ) { Text("确定并进入配置") }
        } else if (isPendingSave(confirmed)) {
            Spacer(Modifier.weight(1f))
            // The button's coordinates are stored in anchor on every layout pass, so launchSetup
            // can read them when clicked.
            Button(onClick = { launchSetup(onOpen, anchor) }, modifier = Modifier.onGloballyPositioned { c -> trackButtonPosition(anchor, c) }) { Text("设置未配置App") }
        } else if (step != null) {
            TextButton(onClick = { stepPrimaryAction(stepDone, step, setup, installedTests, confirmed, repository, saving, scope, context, canOpen, canTest, hasAccess, preferences, showHints, showFix, allowSkip, pendingStep) }) {
                Text("跳过")
            }
            Spacer(Modifier.weight(1f))
            // A step with no entry in stepDone counts as not done and keeps this disabled.
            Button(onClick = { stepSecondaryAction(stepDone, step, setup, installedTests, confirmed, repository, saving, scope) }, enabled = stepDone[step.id] == true && !isSaving(saving)) {
                stepButtonContent(step, list, saving)
            }
        }
    }
}
