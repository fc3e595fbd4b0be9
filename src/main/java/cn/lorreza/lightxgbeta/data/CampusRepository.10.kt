package cn.lorreza.lightxgbeta.data

import cn.lorreza.lightxgbeta.data.account.AccountSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CampusRepository(
    private val accountSession: AccountSession,
    private val scope: CoroutineScope,
) {
    internal var accountGeneration: Long = 0L

    fun importCourses(text: String): Job = scope.launch {
        val key = courseScope()
        val generation = accountGeneration
        val lease = accountSession.current() ?: return@launch
        try {
            val data = CourseJson.decode(text)
            withContext(Dispatchers.IO) { saveImportedCourses(lease, key, data, generation) }
            // A non-null pendingCourses after saving means the download conflicts with manual
            // edits and needs resolveCourseConflict.
            tell(if (pendingCourses != null) "下载课表与手动编辑存在差异，请选择" else "课表已导入")
        } catch (e: Exception) {
            tell("课表格式不正确或保存失败，原课表已保留")
        }
    }

    fun resolveCourseConflict(useDownloaded: Boolean): Job = scope.launch {
        val key = courseScope()
        val downloaded = pendingCourses ?: return@launch
        // Capture the generation before the suspending save so the check below can drop a result
        // that finishes after an account switch.
        val generation = accountGeneration
        val lease = accountSession.current() ?: return@launch
        try {
            withContext(Dispatchers.IO) { saveResolvedCourses(lease, key, downloaded, useDownloaded) }
            // Apply only if neither the account nor the course scope changed while saving.
            if (generation == accountGeneration && key == courseScope()) {
                if (useDownloaded) {
                    learning.invalidateContext()
                    courses = downloaded
                }
                // Cleared for either choice, but only when the scope check passed.
                pendingCourses = null
            }
        } catch (e: Exception) {
            tell("选择保存失败，请稍后重试")
        }
    }
}
