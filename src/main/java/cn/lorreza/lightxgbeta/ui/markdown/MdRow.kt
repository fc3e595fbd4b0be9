/*
 * One table row of cells, where header marks a header row.
 */
package cn.lorreza.lightxgbeta.ui.markdown

data class MdRow(val cells: List<MdCell>, val header: Boolean)
