/*
 * Immutable record tying an icon's id, label and category to an integer resource.
 */
package cn.lorreza.lightxgbeta.ui

data class CustomIcon(
    val id: String,
    val label: String,
    val category: String,
    val resource: Int,
)
