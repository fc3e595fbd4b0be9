/*
 * Turns each tap on the timetable into one cell key and sends that cell's courses to the callback.
 * The callback is read from the State at tap time.
 */
package cn.lorreza.lightxgbeta.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import cn.lorreza.lightxgbeta.domain.Course

/**
 * 课表网格的点击处理：根据点击坐标计算所在的星期列和节次行，
 * 并通过 [State] 读取最新的点击回调，把该格子的课程列表交给它。
 */
internal class TimetableTapHandler(
    private val periodWidth: Float,
    private val headerHeight: Float,
    private val rowHeight: Float,
    private val cellCourses: Map<Int, List<Course>>,
    private val currentOnCellClickDelegate: State<(List<Course>) -> Unit>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures { offset ->
            val x = offset.x
            val y = offset.y
            // The label column is removed first, and the seven days split the remaining width. For
            // example, width 800 with periodWidth 100 gives dayWidth 100.
            val dayWidth = (size.width - periodWidth) / 7f
            // toInt truncates toward zero, so a tap just left of the label column still yields day
            // 0. The x check below rejects it.
            val day = ((x - periodWidth) / dayWidth).toInt()
            val period = ((y - headerHeight) / rowHeight).toInt()
            
            if (x >= periodWidth && y >= headerHeight && day in 0..6 && period in 0..11) {
                // The key is period * 7 + day, so period 2 on day 3 gives 17. A cell without
                // courses still fires the callback, with an empty list.
                currentOnCellClickDelegate.value(cellCourses[period * 7 + day].orEmpty())
            }
        }
    }
}
