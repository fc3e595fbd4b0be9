package cn.lorreza.lightxgbeta.ui.markdown

import org.commonmark.node.Node

/**
 * The defaults form the plain style that inline nodes copy and extend.
 */
data class MdRun(val text: String, val bold: Boolean = false, val italic: Boolean = false,
                 val inlineCode: Boolean = false, val link: String? = null)
data class MdCell(val inline: List<MdRun>, val alignment: String)
data class MdRow(val cells: List<MdCell>, val header: Boolean)
data class MdBlock(val key: String, val kind: String, val inline: List<MdRun> = emptyList(), val children: List<MdBlock> = emptyList(), val level: Int = 0, val marker: String = "", val code: String = "", val language: String = "", val rows: List<MdRow> = emptyList())
data class MdDocument(val blocks: List<MdBlock>)
/**
 * Snapshots the child chain by following firstChild, then next, until null; it is empty for a
 * leaf.
 */
internal fun Node.nodes(): List<Node> = buildList { var current = firstChild; while (current != null) { add(current); current = current.next } }
