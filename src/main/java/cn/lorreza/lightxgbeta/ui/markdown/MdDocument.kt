/*
 * Holds a document's top-level blocks and flattens them depth-first into a short plain-text
 * preview.
 */
package cn.lorreza.lightxgbeta.ui.markdown

data class MdDocument(val blocks: List<MdBlock>) {
    // Plain-text excerpt of the document, cut off once roughly `limit` characters are collected.
    fun preview(limit: Int = 600): String {
        val builder = StringBuilder()
        fun append(block: MdBlock) {
            // Each text append is clipped to the remaining room, but markers, cell spaces and
            // newlines are not, so the output can slightly exceed limit.
            if (builder.length >= limit) return
            if (block.marker.isNotBlank()) builder.append(block.marker).append(' ')
            block.runs.forEach { run -> if (builder.length < limit) builder.append(run.text.take(limit - builder.length)) }
            if (block.code.isNotBlank() && builder.length < limit) builder.append(block.code.take(limit - builder.length))
            block.rows.forEach { row -> row.cells.forEach { cell -> if (builder.length < limit) { cell.runs.forEach { run -> if (builder.length < limit) builder.append(run.text.take(limit - builder.length)) }; builder.append(' ') } } }
            block.children.forEach(::append)
            // Example: with limit 5 and a run "Hello world", the builder gets "Hello" plus a
            // newline, and trim removes the newline.
            builder.append('\n')
        }
        blocks.forEach(::append)
        return builder.toString().trim()
    }
}
