package cn.lorreza.lightxgbeta.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import cn.lorreza.lightxgbeta.domain.LearningTerm
import cn.lorreza.lightxgbeta.domain.LearningTodo

class LearningItemContentSecondary(private val items: List<LearningTodo>, private val term: LearningTerm, private val selected: MutableState<LearningTodo?>) {
    // Renders one lazy list row; the click handler is remembered per row
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int): Unit {
        val row: LearningTodo = items.get(index)
        // Keyed on row, so the handler is rebuilt only when a different row lands at this index.
        val onClick = remember(row) { SelectTodoFirst(row, selected) }
        // The flag is true when the term holds no history for this row.
        LearningRow(row, term.history(row) == null, onClick)
    }
}
