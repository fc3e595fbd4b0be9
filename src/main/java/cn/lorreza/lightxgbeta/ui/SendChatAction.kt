/*
 * Sends trimmed text with the attachment, then clears both, re-enables tail following and
 * collapses the attachment panel.
 */
package cn.lorreza.lightxgbeta.ui

import androidx.compose.runtime.MutableState

import cn.lorreza.lightxgbeta.data.CampusRepository

internal fun send(
    repo: CampusRepository,
    text: MutableState<String>,
    attachment: MutableState<String>,
    followTail: MutableState<Boolean>,
    attachmentExpanded: MutableState<Boolean>
) {
    val message = text.value.trim()
    // Blank input sends nothing and keeps the attachment.
    if (message.isBlank()) return
    repo.send(message, attachment.value)
    text.value = ""
    attachment.value = ""
    followTail.value = true
    attachmentExpanded.value = false
}
