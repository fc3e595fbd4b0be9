package cn.lorreza.lightxgbeta.data

import android.app.Application
import cn.lorreza.lightxgbeta.background.CampusScheduler
import cn.lorreza.lightxgbeta.data.account.AccountSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject
import kotlin.coroutines.cancellation.CancellationException

class CampusRepository(
    private val context: Application,
    private val scope: CoroutineScope
) {
    private lateinit var storage: CampusStorage
    private val preferencesLock = Mutex()
    private val accountChangeLock = Mutex()
    private var accountGeneration = 0L

    val learning = LearningRepository(scope)
    private val accountSession = AccountSession(database, token)

    // Switches to, restores or removes a school account: stops sync, saves the new
    // account state, reloads caches and reports the outcome to the user.
    private suspend fun changeSchoolAccount(
        target: String?,
        removeId: String?,
        clearLearning: Boolean,
        approvedLearning: Set<String>,
        expectedAccount: String?
    ): Boolean {
        if (loginBusy) return false
        // A concurrent change returns false at once instead of waiting; every later return still
        // unlocks in finally.
        if (!accountChangeLock.tryLock()) return false
        var committed = false
        var stopped = false
        setManagingAccounts(true)
        setAccountOperationStatus("正在准备账号操作…")
        try {
            if (pendingLearningCleanup && !finishLearningCleanup()) return false
            if (preferences.activeAccount != expectedAccount) throw IllegalStateException("当前账号已变化，请重新操作")
            if (removeId == null && target == preferences.activeAccount) return true
            if (removeId != null && preferences.accounts.none { it.id == removeId }) throw IllegalStateException(
                "账号已不存在，请重新选择"
            )
            if (target != null && target != "local" && preferences.accounts.none { it.id == target }) {
                throw IllegalStateException("要恢复的账号已不存在，请重新选择")
            }
            // Removing an account or returning to local mode requires approval of the learning accounts
            val destructive = removeId != null || target == "local"
            val currentLearningIds = learning.accounts.map { it.id }.toSet()
            // Approval must cover every current learning account; with none, nothing needs
            // approving.
            if (destructive && currentLearningIds.isNotEmpty() &&
                (!clearLearning || !approvedLearning.containsAll(currentLearningIds))
            ) throw IllegalStateException(
                "学习通账号已变化，请重新确认清退范围"
            )
            withContext(Dispatchers.IO) {
                store().write(
                    "jobs",
                    "account-transition",
                    JSONObject().put("phase", "prepared").toString()
                )
            }
            setAccountOperationStatus("正在停止同步…")
            accountGeneration += 1
            accountSession.signOut()
            // Set right after sign-out so the finally block knows a refresh is needed.
            stopped = true
            learning.stopSync()
            preferencesLock.withLock {
                learning.withAccountChange {
                    // The checks above ran without preferencesLock, so they are repeated here in
                    // case the account or learning list changed while sync was stopping.
                    if (preferences.activeAccount != expectedAccount) throw IllegalStateException("当前账号已变化，请重新操作")
                    if (destructive && learning.accounts.isNotEmpty()) {
                        if (!clearLearning || !approvedLearning.containsAll(learning.accounts.map { it.id })) {
                            throw IllegalStateException("学习通账号已变化，请重新确认")
                        }
                    }
                    val current = preferences
                    val accounts = current.accounts.filterNot { it.id == removeId }
                    // Removing the active account falls back to "local", and a removed
                    // lastSchoolAccount becomes "".
                    val next = if (removeId != null) current.copy(
                        schoolTerms = current.schoolTerms - removeId,
                        activeAccount = if (current.activeAccount != removeId) current.activeAccount else "local",
                        lastSchoolAccount = current.lastSchoolAccount.takeUnless { it == removeId } ?: "",
                        accounts = accounts
                    )
                    else current.copy(
                        activeAccount = target!!,
                        lastSchoolAccount = if (target != "local") target else current.activeAccount
                    )
                    setAccountOperationStatus("正在保存账号与课表模式…")
                    // NonCancellable keeps the commit and the committed flag together, so
                    // cancellation cannot leave saved state that finally would treat as
                    // uncommitted.
                    withContext(NonCancellable) {
                        commitAccountChange(next, destructive, clearLearning, removeId)
                        committed = true
                    }
                }
            }
            setAccountOperationStatus("正在加载课表…")
            withContext(Dispatchers.IO) {
                loadCaches()
            }
            if (pendingLearningCleanup && !finishLearningCleanup()) return false
            setAccountOperationStatus("")
            return true
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            val message = error.message
            // Only this function's own validation messages, matched by prefix, reach the user
            // verbatim; other errors get a generic message.
            tell(
                if (committed) "账号操作已保存，后续处理将在下次打开时继续"
                else message?.takeIf {
                    it.startsWith("当前账号") || it.startsWith("学习通账号") || it.startsWith(
                        "要恢复"
                    ) || it.startsWith("账号已")
                }
                    ?: "账号操作未完成，原账号与数据已保留")
            return false
        } finally {
            // If the change did not commit but sync was already stopped, refresh() restores the
            // running state; NonCancellable lets this run even when the call was cancelled.
            if (!committed) withContext(NonCancellable) { if (stopped) refresh() }
            setManagingAccounts(false)
            accountChangeLock.unlock()
            if (!pendingLearningCleanup) setAccountOperationStatus("")
            CampusScheduler.schedule(context, this)
            // Learning data is refreshed only after a committed switch to a school account.
            if (committed && removeId == null && target != "local" && learningLoginAvailable && learning.account != null) scope.launch {
                learning.refresh()
            }
        }
    }
}
