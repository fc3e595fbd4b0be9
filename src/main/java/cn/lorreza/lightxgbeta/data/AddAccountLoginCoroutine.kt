/*
 * Adds or replaces a school account from a username and password, optionally confirming it with a
 * manual school login, and makes it the active account. run checks the input and the busy flags,
 * takes the current account generation, and then marks the school login as busy. After the login,
 * the result is thrown away if the generation has changed. Otherwise the generation is bumped, the
 * session is signed out and preferences are updated, and the update's callback restarts the
 * session and caches. Failures other than cancellation become a user message, and the busy flag is
 * always cleared.
 */
package cn.lorreza.lightxgbeta.data

import cn.lorreza.lightxgbeta.domain.SchoolAccount
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

internal class AddAccountLoginCoroutine(
    private val username: String,
    private val password: String,
    private val repository: CampusRepository,
    private val verify: Boolean,
) {
    suspend fun run() {
        if (username.isBlank() || password.isBlank()) {
            repository.tell("请填写账号和密码")
            return
        }
        // Returns without any message when a login or account management is already running.
        if (repository.loginBusy || repository.managingAccounts) return
        val generation = repository.accountGeneration
        repository.schoolLoginBusy = true
        try {
            val accounts = repository.preferences.accounts
            // Reusing the id of an account with the same trimmed username makes the later update
            // replace that entry instead of adding a duplicate; otherwise a new random UUID is
            // used.
            val target = accounts.firstOrNull { it.username == username.trim() }
            val id = target?.id ?: UUID.randomUUID().toString()
            val result = if (verify) repository.schoolAccess.manualLogin(username.trim(), password, id, generation)
            else null
            // A login that finished after an account switch is stale and is dropped.
            if (generation != repository.accountGeneration) {
                repository.tell("账号已切换，已忽略这次旧登录结果")
                return
            }
            val account = SchoolAccount(
                id = id, username = username.trim(), password = password,
                cookie = result?.cookie.orEmpty(),
                authenticated = verify,
                identityDigest = result?.identityDigest.orEmpty(),
                sessionCookies = result?.sessionCookies.orEmpty(),
                autoLoginEnabled = verify,
                sessionIssuedAt = if (verify) System.currentTimeMillis() else 0L,
            )
            // Bumping the generation makes any other login still in flight see itself as stale.
            repository.accountGeneration += 1
            repository.accountSession.signOut()
            // filterNot drops any entry with this id and appends the new account at the end, so
            // there is at most one entry per id.
            repository.update({ it.copy(accounts = it.accounts.filterNot { old -> old.id == account.id } + account, activeAccount = account.id, lastSchoolAccount = account.id) }) {
                repository.clearAccountView()
                repository.activateSession()
                repository.scope.launch { repository.loadCachesOnIo() }
                if (verify) repository.schoolAccess.noteManualLogin(account)
                repository.tell(if (verify) "学校身份已确认，账号加密保存在本机" else "账号已加密保存，尚未验证学校登录态")
                if (verify) repository.scope.launch { AddAccountSyncCoroutine(repository, account).run() }
            }.join()
        } catch (failure: Exception) {
            // Cancellation is rethrown so that the coroutine still cancels instead of showing an
            // error.
            if (failure is CancellationException) throw failure
            // Only CampusApiException messages reach the user; any other exception gets the
            // generic text.
            val message = (failure as? CampusApiException)?.message ?: "登录未完成，请使用学校网页核对账号或稍后重试"
            repository.tell(message)
        } finally {
            repository.schoolLoginBusy = false
        }
    }
}
