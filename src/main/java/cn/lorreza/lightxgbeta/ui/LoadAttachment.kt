/*
 * Reads a picked text file into the attachment state off the main thread, collapsing the
 * attachment panel on success and otherwise reporting through the repository.
 */
package cn.lorreza.lightxgbeta.ui

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import cn.lorreza.lightxgbeta.data.CampusRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadAttachment(
    context: Context,
    uri: Uri,
    attachment: MutableState<String>,
    attachmentExpanded: MutableState<Boolean>,
    repo: CampusRepository
) {
    runCatching {
        withContext(Dispatchers.IO) {
            // A null stream is raised as an error, so it reaches onFailure like any read
            // exception.
            context.contentResolver.openInputStream(uri)?.use { input ->
                input.readLimited(128 * 1024).toString(Charsets.UTF_8)
            } ?: error("unavailable")
        }
    }.onSuccess {
        attachment.value = it
        attachmentExpanded.value = false
    }.onFailure { repo.tell("仅支持不超过128KB的UTF-8文本附件") }
}
