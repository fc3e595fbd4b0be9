/*
 * Clears one kind of local data, chosen by kind, and reports the outcome through tell. "temporary"
 * clears app caches on the IO dispatcher while holding preferencesLock, and "learning" delegates
 * to learning.clearCache. Other kinds go to clearDataKind, after signing out for course or
 * academic table kinds, or after halting AI streaming for "chat". Each path rethrows cancellation,
 * reports other exceptions, and increments dataCleanupRevision in finally.
 */
package cn.lorreza.lightxgbeta.data

import cn.lorreza.lightxgbeta.domain.AcademicServices
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal suspend fun CampusRepository.clearDataCache(kind: String) {
    if (kind == "temporary") {
        // A repeat request while a temporary clear is running returns without any message.
        if (clearingTemporaryCache) return
        clearingTemporaryCache = true
        try {
            val result = preferencesLock.withLock {
                withContext(Dispatchers.IO) { clearAppCachesResult() }
            }
            tell(
                if (result.failed == 0) "缓存已清理，账号和已保存数据已保留"
                else "部分缓存暂时无法清理，可稍后重试；已保存数据已保留"
            )
        } catch (error: CancellationException) {
            // Cancellation is rethrown so it propagates instead of being reported as a failed
            // clear.
            throw error
        } catch (error: Exception) {
            tell("缓存清理未完成，请稍后重试")
        } finally {
            clearingTemporaryCache = false
            dataCleanupRevision += 1
        }
        return
    }
    if (kind == "learning") {
        try {
            learning.clearCache()
            tell("已清除当前学习通账号待办与历史缓存")
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            tell("清除失败，请重试")
        } finally {
            dataCleanupRevision += 1
        }
        return
    }
    // Captures the preferences instance so the finally block can tell whether it was replaced
    // during the clear.
    val scope = preferences
    val switchesAccount = kind == "courses" || kind in AcademicServices.tables
    if (switchesAccount) {
        accountGeneration += 1
        accountSession.signOut()
    }
    if (kind == "chat") {
        synchronized(chatCommitLock) { chatGeneration += 1 }
        chatClearing = true
        stopAi()
        messages = messages.map { if (it.status == "streaming") it.copy(status = "stopped") else it }
        aiBusy = false
        aiJob = null
    }
    try {
        withContext(Dispatchers.IO) { clearDataKind(kind, scope, switchesAccount) }
        // Messages are emptied only after a successful clear; on failure they stay, with streaming
        // ones already marked stopped.
        if (kind == "chat") messages = emptyList()
        tell("已清除所选本地数据")
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        tell("清除失败，请重试")
    } finally {
        dataCleanupRevision += 1
        if (kind == "chat") chatClearing = false
        // Restore the session if the signed-out account is still the active one.
        if (switchesAccount && scope.activeAccount == preferences.activeAccount && accountSession.current() == null) activateSession()
    }
}
