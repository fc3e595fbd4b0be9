/*
 * Commits a school-account change by persisting it on the IO dispatcher, then sets the caller's
 * flag, swaps in-memory preferences and restarts the session.
 */
package cn.lorreza.lightxgbeta.data

import cn.lorreza.lightxgbeta.domain.Preferences
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CampusRepository.commitSchoolAccountChange(
    committed: Ref.BooleanRef,
    destructive: Boolean,
    clearLearning: Boolean,
    removeId: String?,
    next: Preferences,
) {
    withContext(Dispatchers.IO) {
        writeSchoolAccountTransaction(
            destructive = destructive,
            clearLearning = clearLearning,
            removeId = removeId,
            next = next,
        )
    }
    // Reached only after the write succeeds, so a failed transaction leaves the flag false.
    committed.element = true
    // Matches the "cleanup" job written in the transaction.
    pendingLearningCleanup = destructive && clearLearning
    preferences = next
    if (destructive && clearLearning) {
        learning.clearAccountsInMemory()
    }
    clearAccountView()
    activateSession()
}
