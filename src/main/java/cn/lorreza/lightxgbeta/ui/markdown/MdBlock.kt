/*
 * Immutable tree node for one parsed Markdown block, where children nest blocks and rows hold
 * table content.
 */
package cn.lorreza.lightxgbeta.ui.markdown

data class MdBlock(
    val key: String,
    val kind: String,
    val runs: List<MdRun> = emptyList(),
    val children: List<MdBlock> = emptyList(),
    val level: Int = 0,
    val marker: String = "",
    val code: String = "",
    val language: String = "",
    val rows: List<MdRow> = emptyList()
)
