package cn.lorreza.lightxgbeta.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.lorreza.lightxgbeta.data.CampusRepository
import cn.lorreza.lightxgbeta.domain.Preferences

// Label of the weather connection check button.
@Composable
internal fun RowScope.refreshButtonLabel(repository: CampusRepository) {
    Text(
        when {
            // While a refresh is in progress the button shows the checking text instead of the
            // prompt.
            repository.refreshing -> "正在检查…"
            else -> "检查天气连接"
        },
    )
}

internal fun updatePreferenceFlag(repository: CampusRepository, enabled: Boolean) {
    // Only userAgreementAccepted changes; every other preference field is carried over from the
    // value update passes in.
    repository.update { copyWithFlag(enabled, it) }
}

internal fun copyWithFlag(enabled: Boolean, it: Preferences) =
    it.copy(userAgreementAccepted = enabled)

private fun setSuggestions(state: MutableState<List<String>>, list: List<String>) {
    state.value = list
}

private fun setFirstField(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setSecondField(state: MutableState<String>, s: String) {
    state.value = s
}

/**
 * intValue writes the primitive directly, so index updates avoid boxing an Int.
 */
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
