package cn.lorreza.lightxgbeta.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.GridView
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.lorreza.lightxgbeta.data.CampusRepository
import cn.lorreza.lightxgbeta.navigation.CampusFeature

// Pieces of the life screen list: the header row with the sort toggle, the sort hint with its
// outlined button, the remove confirmation buttons, and the small state helpers they read.
// Helpers used here and declared elsewhere in this file:
// fun isOrdering(state: MutableState<Boolean>): Boolean
// fun setOrdering(state: MutableState<Boolean>, z: Boolean)
// fun removeFeature(repository: CampusRepository, s: String)
// fun saveOrder(repository: CampusRepository, state: MutableState<List<String>>)
// fun setRemoveTarget(state: MutableState<String?>, s: String?)
// fun setRenameTarget(state: MutableState<String?>, s: String?)
@Composable
internal fun LazyItemScope.FeatureHeaderItem(
    repository: CampusRepository,
    ordering: MutableState<Boolean>,
    order: MutableState<List<String>>,
    renameTarget: MutableState<String?>,
) {
    Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
        Text("全部功能")
        TextButton({
            // Leaving sort mode persists the new order
            if (isOrdering(ordering)) saveOrder(repository, order)
            // The mode is read before flipping, so the order is saved only when leaving sort mode,
            // and never on entry.
            setOrdering(ordering, !isOrdering(ordering))
            // Any open rename target is cleared whenever sort mode is toggled, in either
            // direction.
            setRenameTarget(renameTarget, null)
        }) {
            // The label shows the action the next tap performs: "完成" while sorting, "排序"
            // otherwise.
            Text(if (isOrdering(ordering)) "完成" else "排序")
        }
    }
}

/**
 * The key is built only from the feature id and ignores the index, so a moved feature keeps its
 * key. Two features with the same id would get the same key.
 */
internal fun itemKey(index: Int, f: CampusFeature): Any = "feature:${f.id}"

internal fun MutableState<Boolean>.isExpanded(): Boolean = value

internal fun MutableState<Boolean>.setExpanded(value: Boolean) {
    this.value = value
}

internal fun MutableFloatState.currentOffset(): Float = floatValue

internal fun MutableState<Boolean>.isSortEnabled(): Boolean = value

internal fun MutableState<Boolean>.setSortEnabled(value: Boolean) {
    this.value = value
}

@Composable
internal fun LazyItemScope.SortHintItem(onOpenDisplayFeatures: (String) -> Unit) {
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("最多手动固定3项，其余按使用频率排列。", style = MaterialTheme.typography.bodySmall)
        OutlinedButton({ onOpenDisplayFeatures("features") }) {
            Icon(Icons.Rounded.GridView, null)
            Text("管理展示")
        }
        Spacer(Modifier.height(130.dp))
    }
}

internal fun MutableState<String?>.clearRemoveTarget() {
    setRemoveTarget(this, null)
}

@Composable
internal fun RemoveFeatureButton(
    repository: CampusRepository,
    removedName: String,
    state: MutableState<String?>,
) {
    // The feature is removed first, then the target is cleared, so the confirmation closes only
    // after the removal call returns.
    TextButton({ removeFeature(repository, removedName); setRemoveTarget(state, null) }) {
        Text("移除")
    }
}

@Composable
internal fun CancelRemoveButton(state: MutableState<String?>) {
    TextButton({ setRemoveTarget(state, null) }) {
        Text("取消")
    }
}
