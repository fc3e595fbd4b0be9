/*
 * Builds the Compose pointer handler for the monthly stacked chart. Each long-press drag position
 * is passed, with the chart bounds, bills and shared pointer and selection state, to
 * monthlyStackChartSelect. When the drag ends or is cancelled, the selection is reset.
 */
package cn.lorreza.lightxgbeta.ui

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import cn.lorreza.lightxgbeta.domain.MonthlyBill

internal fun monthlyStackChartPointerHandler(
    view: View,
    axis: Float,
    right: Float,
    bills: List<MonthlyBill>,
    pointer: MutableState<Offset?>,
    selected: MutableIntState
) = PointerInputEventHandler {
    // A drag starts only after a long press, so plain taps and scrolls are not caught here;
    // size.width is the measured width of the element this handler is attached to.
    detectDragGesturesAfterLongPress(
        onDragStart = { offset ->
            monthlyStackChartSelect(axis, right, bills, pointer, selected, offset, size.width)
            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        },
        onDrag = { change, _ ->
            monthlyStackChartSelect(axis, right, bills, pointer, selected, change.position, size.width)
            change.consume()
        },
        onDragEnd = { monthlyStackChartSetSelected(selected, -1) },
        onDragCancel = { monthlyStackChartSetSelected(selected, -1) }
    )
}
