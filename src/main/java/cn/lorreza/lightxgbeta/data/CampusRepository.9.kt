package cn.lorreza.lightxgbeta.data

import cn.lorreza.lightxgbeta.data.account.AccountSession
import cn.lorreza.lightxgbeta.domain.Course
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal class CampusRepository(
    private val scope: CoroutineScope,
    private val accountSession: AccountSession
) {

    private var accountGeneration = 0L

    /**
     * Serializes cleanups; a caller waiting here finds the flag already cleared and returns true.
     */
    private val learningCleanupLock = Mutex()

    // Clears the learning web login state left over from an account change.
    // Returns true when nothing is pending or the cleanup finished.
    private suspend fun finishLearningCleanup(): Boolean = learningCleanupLock.withLock {
        if (!pendingLearningCleanup) return true
        setAccountOperationStatus("正在清理学习通网页登录状态…")
        try {
            LearningLoginSession.clearAllState()
            withContext(Dispatchers.IO) {
                store().delete("jobs", "account-transition")
            }
            // Cleared only after both the state clear and the record delete succeed, so any
            // failure leaves the cleanup pending for retryAccountCleanup.
            pendingLearningCleanup=false
            setAccountOperationStatus("")
            true
        } catch (cancelled: CancellationException) {
            // Rethrows only when this coroutine itself was cancelled; a CancellationException from
            // elsewhere counts as a failed cleanup.
            currentCoroutineContext().ensureActive()
            setAccountOperationStatus("账号操作已保存，网页登录状态尚未清理完成")
            false
        } catch (_: Exception) {
            setAccountOperationStatus("账号操作已保存，网页登录状态尚未清理完成")
            false
        }
    }

    fun retryAccountCleanup(): Job = scope.launch {
        // A retry while another account operation runs does nothing.
        if (managingAccounts) return@launch
        managingAccounts = true
        try {
            finishLearningCleanup()
        } finally {
            managingAccounts = false
        }
    }

    fun editCourses(next: List<Course>): Job = scope.launch {
        val scopeKey = courseScope()
        val generation = accountGeneration
        // With no current account nothing is saved and no message is shown.
        val lease = accountSession.current() ?: return@launch
        try {
            withContext(Dispatchers.IO) {
                accountSession.editCoursesWorker(lease, scopeKey, next)
            }
            // Only apply the result if the account and course scope are unchanged.
            if (generation == accountGeneration && scopeKey == courseScope()) {
                learning.invalidateContext()
                courses = next.sortedWith(CourseSortComparator())
            }
        } catch (_: Exception) {
            tell("课表保存失败，原课表已保留")
        }
    }

}
