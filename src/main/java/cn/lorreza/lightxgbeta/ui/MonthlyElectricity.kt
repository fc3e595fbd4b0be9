/*
 * Shows the selected dorm's monthly electricity bills as a bar chart and a list. History is
 * fetched only when the user asks or retries. The chart's pointer handler maps a touch to a bar
 * index through monthlyStackChartSelect. That index is shared with the canvas and the list, which
 * mute the other bars and expand the chosen month's per-meter lines.
 */
package cn.lorreza.lightxgbeta.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cn.lorreza.lightxgbeta.data.CampusRepository
import cn.lorreza.lightxgbeta.domain.MonthlyBill
import kotlinx.coroutines.launch

// Picks the bar under the pointer; bars share the width between axis and right equally.
internal fun monthlyStackChartSelect(
    axis: Float,
    right: Float,
    bills: List<MonthlyBill>,
    pointer: MutableState<Offset?>,
    selected: MutableIntState,
    offset: Offset,
    width: Int,
) {
    // The pointer position is stored even when the touch falls outside every bar.
    pointer.value = offset
    // With no bills there is nothing to select, so the selection is cleared.
    if (bills.isEmpty()) return monthlyStackChartSetSelected(selected, -1)
    val end = width - right
    // For example, a width of 408 with 8 px on each side leaves 392 px; for 12 bills each slot is
    // about 32.7 px, so x = 50 gives (50 − 8) / 32.7 ≈ 1.3 and index 1.
    val slot = (end - axis) / bills.size
    val index = ((offset.x - axis) / slot).toInt()
    // Touches left of the axis or right of the end clear the selection; the clamp covers x exactly
    // at end, which would otherwise give an index one past the last bill.
    monthlyStackChartSetSelected(selected, if (offset.x < axis || offset.x > end) -1 else index.coerceIn(0, bills.lastIndex))
}

/**
 * The only place in this document where the selected index is written.
 */
internal fun monthlyStackChartSetSelected(selected: MutableIntState, index: Int) {
    selected.intValue = index
}

// Monthly bills of the selected dorm: loaded on demand, drawn as bars with the per-meter detail
// of the month under a long press.
@Composable
fun MonthlyElectricity(repository: CampusRepository) {
    val scope = rememberCoroutineScope()
    val view = LocalView.current
    val history = repository.electricityHistory
    // Bills are sorted by the month text for the chart; the list below shows them in reverse.
    val bills = history?.months.orEmpty().sortedBy { it.month }
    val pointer = remember { mutableStateOf<Offset?>(null) }
    // -1 means no bar is selected, in which case every bar uses the full colour.
    val selected = remember { mutableIntStateOf(-1) }
    val barColor = MaterialTheme.colorScheme.primary
    val mutedColor = MaterialTheme.colorScheme.onSurface.copy(alpha = .25f)
    GlassCard(Modifier.fillMaxWidth()) {
        Text("月度账单", fontWeight = FontWeight.SemiBold)
        if (repository.electricityHistoryRefreshing) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (history == null) {
            // The load button appears only before any history exists and is disabled while a
            // refresh runs.
            OutlinedButton({ scope.launch { refreshHistory(repository) } }, enabled = !repository.electricityHistoryRefreshing) {
                Text("查看近几个月账单")
            }
        }
        // An error shows with its own retry, whether or not earlier history is present.
        if (repository.electricityHistoryError.isNotBlank()) {
            Text(repository.electricityHistoryError, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            TextButton({ scope.launch { refreshHistory(repository) } }, content = ComposableSingletonsMonthlyElectricity.retryMonthlyBillText)
        }
        if (bills.isNotEmpty()) {
            // The same margins are given to the pointer handler and to the drawing, so touch
            // positions map onto the bars that are drawn.
            val axis = 8f
            val right = 8f
            // The tallest kWh value sets the scale; with no readings or a maximum of zero or below
            // it falls back to 1.0, so the division never uses zero.
            val max = bills.mapNotNull { it.kwh }.maxOrNull()?.takeIf { it > 0 } ?: 1.0
            Canvas(
                Modifier.fillMaxWidth().height(140.dp).padding(vertical = 8.dp)
                    .pointerInput(bills, monthlyStackChartPointerHandler(view, axis, right, bills, pointer, selected)),
            ) {
                // Each bar fills the middle 60% of its slot with 20% on each side; for a 32 px
                // slot that is a 19.2 px bar starting 6.4 px in.
                val slot = (size.width - axis - right) / bills.size
                bills.forEachIndexed { index, bill ->
                    val height = ((bill.kwh ?: 0.0) / max).toFloat() * size.height
                    drawRect(
                        if (selected.intValue == -1 || selected.intValue == index) barColor else mutedColor,
                        Offset(axis + slot * index + slot * .2f, size.height - height),
                        Size(slot * .6f, height),
                    )
                }
            }
            // getOrNull turns -1 into no month, so no row is bold and no meters are listed.
            val shown = bills.getOrNull(selected.intValue)
            bills.reversed().forEach { bill ->
                Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
                    Text(bill.month, Modifier.weight(1f))
                    Text(
                        if (!bill.available) "账单未出" else (bill.kwh?.let { "%.2f 度".format(it) } ?: "—") + " · " + (bill.fee?.let { "%.2f 元".format(it) } ?: "—"),
                        fontWeight = if (bill == shown) FontWeight.SemiBold else FontWeight.Normal,
                    )
                }
                // The per-meter breakdown is listed only under the month chosen on the chart.
                if (bill == shown) bill.meters.forEach { meter ->
                    Text(
                        "  ${meter.name}：" + (meter.kwh?.let { "%.2f 度".format(it) } ?: "—") + (meter.fee?.let { " · %.2f 元".format(it) } ?: ""),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            Text("长按柱形查看分项 · 更新于 ${timeLabel(history?.updated ?: 0L)}", style = MaterialTheme.typography.labelSmall)
            if (history?.warning?.isNotBlank() == true) Text(history.warning, style = MaterialTheme.typography.labelSmall)
        }
    }
}
