package cn.lorreza.lightxgbeta.ui

import cn.lorreza.lightxgbeta.domain.LearningTodo

/**
 * Maps a list index to its item's content type; the index must be in range.
 */
class LearningContentTypeLookupSecondary(private val contentType: Function1<LearningTodo, Any?>, private val items: List<LearningTodo>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items.get(index))
}
