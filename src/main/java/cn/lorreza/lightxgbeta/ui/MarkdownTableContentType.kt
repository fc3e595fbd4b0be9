/*
 * Gives each table row index a null content type; bad indexes throw.
 */
package cn.lorreza.lightxgbeta.ui

import cn.lorreza.lightxgbeta.ui.markdown.MdRow

private class MarkdownTableContentType(private val items: List<MdRow>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
