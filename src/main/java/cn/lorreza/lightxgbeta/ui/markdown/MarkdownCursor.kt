/*
 * Converts Markdown text into MdDocument blocks using the commonmark parser with GFM tables and
 * block source spans. In parse(), non-streaming calls go through MarkdownCache. Streaming calls
 * keep stable, prefixOffset and previous between calls, so blocks before the second-to-last one
 * are converted once and only the tail is reparsed. block() maps block nodes to MdBlocks with
 * offset-based ids, recursing via children(), while inline() flattens inline content into styled
 * MdRun lists. A source that does not extend the previous one resets the saved prefix.
 */
package cn.lorreza.lightxgbeta.ui.markdown

import org.commonmark.ext.gfm.tables.TableBlock
import org.commonmark.ext.gfm.tables.TableCell
import org.commonmark.ext.gfm.tables.TableRow
import org.commonmark.ext.gfm.tables.TablesExtension
import org.commonmark.node.BlockQuote
import org.commonmark.node.BulletList
import org.commonmark.node.Code
import org.commonmark.node.Emphasis
import org.commonmark.node.FencedCodeBlock
import org.commonmark.node.HardLineBreak
import org.commonmark.node.Heading
import org.commonmark.node.HtmlBlock
import org.commonmark.node.HtmlInline
import org.commonmark.node.Image
import org.commonmark.node.IndentedCodeBlock
import org.commonmark.node.Link
import org.commonmark.node.LinkReferenceDefinition
import org.commonmark.node.ListItem
import org.commonmark.node.Node
import org.commonmark.node.OrderedList
import org.commonmark.node.Paragraph
import org.commonmark.node.SoftLineBreak
import org.commonmark.node.StrongEmphasis
import org.commonmark.node.Text
import org.commonmark.node.ThematicBreak
import org.commonmark.parser.IncludeSourceSpans
import org.commonmark.parser.Parser

// 流式解析游标：已完成的块缓存不再进入解析器，只解析仍可能变化的尾部。
class MarkdownCursor {
    private val parser = Parser.builder()
        .extensions(listOf(TablesExtension.create()))
        .includeSourceSpans(IncludeSourceSpans.BLOCKS)
        .build()
    /**
     * Read once at construction, so after a later cache clear this cursor's non-streaming results
     * are never stored.
     */
    private val epoch = MarkdownCache.epoch()
    private var previous = ""
    private var prefixOffset = 0
    private var stable = emptyList<MdBlock>()

    fun parse(source: String, streaming: Boolean): MdDocument {
        if (!streaming) MarkdownCache.get(source)?.let { return it }
        if (!source.startsWith(previous) || !streaming) { prefixOffset = 0; stable = emptyList() }
        val tail = source.substring(prefixOffset)
        // Spans from this parse are relative to tail, so block() adds prefixOffset to get
        // positions in the full source.
        val nodes = parser.parse(tail).nodes()
        val latest = nodes.mapIndexed { index, node -> block(node, prefixOffset, index.toString()) }
        val document = MdDocument(stable + latest.filterNotNull())
        // Example: a tail that parses into 5 blocks, whose 4th starts at tail index 120, moves the
        // first 3 converted blocks into stable and advances prefixOffset by 120. The next call
        // then reparses only from that 4th block onward.
        if (streaming && nodes.size > 2) {
            // 倒数第二个块之前的块视为稳定前缀；其起始偏移大于 0 时才接受。
            val offset = nodes[nodes.size - 2].sourceSpans.firstOrNull()?.inputIndex
            if (offset != null && offset > 0) {
                stable = stable + latest.take(nodes.size - 2).filterNotNull()
                prefixOffset += offset
            }
        }
        previous = source
        if (!streaming) MarkdownCache.put(source, document, epoch)
        return document
    }

    /**
     * An id is the absolute start offset plus the node class, e.g. a Paragraph at tail index 10
     * with offset 200 gets 210:Paragraph, so stable blocks keep their ids across streaming calls.
     * Nesting deeper than 24 flattens the node into one paragraph.
     */
    private fun block(node: Node, offset: Int, path: String, depth: Int = 0): MdBlock? {
        if (depth > 24) {
            return MdBlock("depth:$offset:$path", "paragraph", inline(node))
        }
        val start = node.sourceSpans.firstOrNull()?.inputIndex ?: 0
        val id = "${offset + start}:${node::class.java.simpleName}" + if (node.sourceSpans.isEmpty()) ":$path" else ""
        return when (node) {
            is Paragraph -> MdBlock(id, "paragraph", inline(node))
            is Heading -> MdBlock(id, "heading", inline(node), level = node.level)
            is FencedCodeBlock -> MdBlock(id, "code", code = node.literal, language = node.info.trim().takeWhile { !it.isWhitespace() }.take(32))
            is IndentedCodeBlock -> MdBlock(id, "code", code = node.literal)
            is BlockQuote -> MdBlock(id, "quote", children = children(node, offset, path, depth))
            is BulletList -> MdBlock(id, "list", children = node.nodes().mapIndexedNotNull { i, c -> block(c, offset, "$path.$i", depth + 1)?.copy(marker = "•") })
            is OrderedList -> {
                val start = node.markerStartNumber ?: 1
                // Items are numbered from the list's start number, or 1 if none: a list starting
                // at 3 gives 3., 4., 5.
                MdBlock(id, "list", children = node.nodes().mapIndexedNotNull { i, c -> block(c, offset, "$path.$i", depth + 1)?.copy(marker = "${start + i}.") })
            }
            is ListItem -> MdBlock(id, "item", children = children(node, offset, path, depth))
            is ThematicBreak -> MdBlock(id, "rule")
            is TableBlock -> {
                // Rows sit one level below the table's section nodes, hence the two-level flatten.
                // A row counts as a header row if any of its cells is a header.
                val rows = node.nodes().flatMap { it.nodes() }.filterIsInstance<TableRow>().map { row ->
                    val cells = row.nodes().filterIsInstance<TableCell>()
                    // 表格每格只保留行内节点。
                    MdRow(cells.map { MdCell(inline(it), it.alignment?.name ?: "LEFT") }, cells.any { it.isHeader })
                }
                MdBlock(id, "table", rows = rows)
            }
            is HtmlBlock -> MdBlock(id, "paragraph", listOf(MdRun(node.literal)))
            is LinkReferenceDefinition -> null
            else -> children(node, offset, path, depth).takeIf { it.isNotEmpty() }?.let { MdBlock(id, "group", children = it) }
        }
    }

    private fun children(node: Node, offset: Int, path: String, depth: Int) =
        node.nodes().mapIndexedNotNull { index, child -> block(child, offset, "$path.$index", depth + 1) }

    /**
     * Walks inline nodes depth first, passing a copied style down so italic, bold and link
     * settings accumulate on every run emitted beneath them.
     */
    private fun inline(node: Node): List<MdRun> {
        val out = mutableListOf<MdRun>()
        // 递归深度超过 48 时停止输出。
        fun visit(node: Node, style: MdRun, depth: Int) {
            if (depth > 48) return
            when (node) {
                is Text -> out += style.copy(text = node.literal)
                is Code -> out += style.copy(text = node.literal, code = true)
                is SoftLineBreak, is HardLineBreak -> out += style.copy(text = "\n")
                is Emphasis -> node.nodes().forEach { visit(it, style.copy(italic = true), depth + 1) }
                is StrongEmphasis -> node.nodes().forEach { visit(it, style.copy(bold = true), depth + 1) }
                is Link -> node.nodes().forEach { visit(it, style.copy(link = node.destination), depth + 1) }
                is Image -> {
                    // 图片本身不加载；只输出占位和替代文字。
                    out += style.copy(text = "[图片：")
                    node.nodes().forEach { visit(it, style, depth + 1) }
                    out += style.copy(text = "]")
                }
                is HtmlInline -> out += style.copy(text = if (node.literal.matches(Regex("(?i)<br\\s*/?>"))) "\n" else node.literal)
                else -> node.nodes().forEach { visit(it, style, depth + 1) }
            }
        }
        node.nodes().forEach { visit(it, MdRun(""), 0) }
        return out
    }
}
