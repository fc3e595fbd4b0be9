package cn.lorreza.lightxgbeta.ui

import cn.lorreza.lightxgbeta.domain.LearningTodo

/**
 * matched is kept apart from items, so a match with an empty list can be told apart from no match
 * at all.
 */
internal data class AssociatedTodos(val matched: Boolean, val items: List<LearningTodo>)
