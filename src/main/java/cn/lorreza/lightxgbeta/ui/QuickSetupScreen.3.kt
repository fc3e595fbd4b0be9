package cn.lorreza.lightxgbeta.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cn.lorreza.lightxgbeta.data.CampusRepository
import cn.lorreza.lightxgbeta.domain.QuickSetupState
import cn.lorreza.lightxgbeta.domain.QuickSetupStep
import cn.lorreza.lightxgbeta.domain.hide
import kotlinx.coroutines.CoroutineScope

private fun hide(
    repository: CampusRepository,
    saving: MutableState<Boolean>,
    scope: CoroutineScope,
    onDone: () -> Unit,
) {
    // The saved state is passed through QuickSetupState::hide before onDone runs.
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
    // A checked step is removed from the selection and an unchecked one appended. Minus drops only
    // the first matching id, and plus appends without checking for duplicates, so checked must
    // reflect current membership.
    setSelectedSteps(selected, if (checked) selectedSteps(selected) - step.id else selectedSteps(selected) + step.id)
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
    Text(
        if (state.finished) {
            "快速设置已结束，跳过的功能可随时在设置中配置。"
        } else {
            "已完成${set.size}项，另有${qualifyingSteps.size - set.size}项未处理。首页会保留继续入口。"
        },
    )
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
        // The click handler is rebuilt whenever any keyed value changes, so the next step is
        // picked from the current list and set.
        TextButton(onClick = remember(qualifyingSteps, set, repository, scope, saving) {
            {
                // Continue with the first step that is not done yet
                val nextStep = qualifyingSteps.firstOrNull { it.id !in set }
                // When every qualifying step is already in set there is no next step, so the click
                // does nothing.
                if (nextStep != null) save(repository, saveInProgress, scope, { state -> state.copy(lastStepId = nextStep.id) }, {
                    setSaving(saving, false)
                })
            }
        }) {
            Text("保存并进入下一步")
        }
    }
}
