package cn.lorreza.lightxgbeta.ui

import androidx.compose.runtime.MutableState
import cn.lorreza.lightxgbeta.domain.LearningTodo

/**
 * Click handler for primary list rows; stores this row as the selection.
 */
internal class SelectTodoSecond(private val row: LearningTodo, private val selected: MutableState<LearningTodo?>) : Function0<Unit> {
    override fun invoke(): Unit {
        selected.value = row
    }
}
