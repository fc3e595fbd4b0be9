/*
 * Setup checklist entry; note defaults to empty when not given.
 */
package cn.lorreza.lightxgbeta.ui

internal data class SetupCheck(
    val id: String,
    val title: String,
    val done: Boolean,
    val path: String,
    val note: String = ""
)
