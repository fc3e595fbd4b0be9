package cn.lorreza.lightxgbeta.ui

import cn.lorreza.lightxgbeta.domain.LearningTodo

/**
 * Maps a list index to its item's key; the index must be within items.
 */
class LearningKeyLookupSecondary(private val key: Function1<LearningTodo, Any?>, private val items: List<LearningTodo>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items.get(index))
}
