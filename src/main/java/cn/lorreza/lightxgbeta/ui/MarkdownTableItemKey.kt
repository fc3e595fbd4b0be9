/*
 * Turns a row index into a lazy-list key by passing index and row to the key function.
 */
package cn.lorreza.lightxgbeta.ui

import cn.lorreza.lightxgbeta.ui.markdown.MdRow

private class MarkdownTableItemKey(
    private val key: (Int, MdRow) -> Any,
    private val items: List<MdRow>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
