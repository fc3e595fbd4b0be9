package cn.lorreza.lightxgbeta.ui

import android.content.Context
import android.net.Uri
import cn.lorreza.lightxgbeta.data.CampusRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// The file's text as UTF-8, refusing files over 1 MB.
private fun readTimetableText(context: Context, uri: Uri): String =
    context.contentResolver.openInputStream(uri)?.use { it.readLimited(1024 * 1024).toString(Charsets.UTF_8) } ?: error("unavailable")

/** Reads the selected timetable file on the IO dispatcher and hands its text to the repository. */
suspend fun importCourseTable(context: Context, uri: Uri, repo: CampusRepository) {
    // Any exception other than cancellation thrown while reading is caught here, so failures reach the user as a message
    // instead of propagating.
    val text = runCatching { withContext(Dispatchers.IO) { readTimetableText(context, uri) } }
    text.onSuccess(repo::importCourses)
    text.onFailure { if (it is CancellationException) throw it; repo.tell("无法读取课表文件（最大 1MB）") }
}
