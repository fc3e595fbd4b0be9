/*
 * One table cell, holding styled text runs and an alignment string that defaults to LEFT.
 */
package cn.lorreza.lightxgbeta.ui.markdown

data class MdCell(val runs: List<MdRun>, val alignment: String = "LEFT")
