/*
 * A span of text with inline style flags and an optional link string.
 */
package cn.lorreza.lightxgbeta.ui.markdown

data class MdRun(
    val text: String,
    val bold: Boolean = false,
    val italic: Boolean = false,
    val code: Boolean = false,
    val link: String? = null
)
