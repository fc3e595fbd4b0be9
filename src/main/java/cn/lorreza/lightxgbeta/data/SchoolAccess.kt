/*
 * Runs school-site requests for the current account one at a time behind a mutex, logging in again
 * automatically when the session is missing, rejected or a renewal is requested. Each request
 * captures the account and a generation number, and ensure re-checks both around the suspending
 * steps, turning an account switch into a CancellationException that aborts the work before save
 * is called. Successful calls write changed cookies through save and stamp the account in
 * verified, which checkAtStartup reads to skip a fresh probe. Login failures either block the
 * account for manual login or push nextLoginAttemptAt out along DELAYS.
 */
package cn.lorreza.lightxgbeta.data

import android.os.SystemClock
import cn.lorreza.lightxgbeta.domain.SchoolAccount
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal class SchoolAccess(
    private val current: () -> SchoolAccount?,
    private val generation: () -> Long,
    private val save: suspend (SchoolAccount, Long, (SchoolAccount) -> SchoolAccount) -> SchoolAccount,
    private val marker: suspend (String) -> String?,
    private val mark: suspend (String, String) -> Unit,
    private val busy: (Boolean) -> Unit,
    private val manualRequired: suspend (String) -> Unit,
    private val recovered: suspend (String) -> Unit
) {
    private val lock = Mutex()
    /**
     * Account snapshot and elapsedRealtime stamp of its last successful call or login, keyed by
     * account id; block removes the entry.
     */
    private val verified = mutableMapOf<String, Pair<SchoolAccount, Long>>()
    /**
     * Launch number last checked per account id, so checkAtStartup probes an account at most once
     * per launch unless that probe was cancelled.
     */
    private val startupChecked = mutableMapOf<String, Int>()

    /**
     * Holds the lock so a manual login cannot interleave with an automatic one, and refuses to
     * start if the generation moved on since the caller read it; the result is not saved here, and
     * noteManualLogin records the outcome.
     */
    suspend fun manualLogin(
        username: String,
        password: String,
        id: String,
        expectedGeneration: Long
    ): SchoolLoginApi.Result = lock.withLock {
        if (generation() != expectedGeneration) throw CancellationException("Account changed")
        withContext(Dispatchers.IO) { SchoolLoginApi.login(username, password, id) }
    }

    fun noteManualLogin(account: SchoolAccount) {
        verified[account.id] = account to SystemClock.elapsedRealtime()
    }

    suspend fun checkAtStartup(launch: Int) {
        val account = current() ?: return
        if (!account.canSync || startupChecked[account.id] == launch) return
        startupChecked[account.id] = launch
        try {
            lock.withLock {
                // Re-read under the lock because the account may have been switched or disabled
                // while waiting for it.
                val fresh = current() ?: return@withLock
                if (fresh.id != account.id || !fresh.canSync) return@withLock
                val cached = verified[fresh.id]
                // The probe is skipped when this same account snapshot succeeded within the last
                // 60,000 ms of elapsedRealtime; a negative difference counts as not recent.
                val recent = cached?.first == fresh && SystemClock.elapsedRealtime() - cached.second in 0..60_000
                // Sends an identity request through the normal path, so an expired session
                // triggers a relogin or a block now rather than on the next query.
                if (!recent) execute<Unit>(null) { session -> session.identity("csm") }
            }
        } catch (error: CancellationException) {
            // Allow the check to run again for this launch after a cancellation
            if (startupChecked[account.id] == launch) startupChecked.remove(account.id)
            throw error
        }
    }

    /**
     * The lock serializes this with manualLogin and checkAtStartup, so two calls never log in or
     * rewrite cookies at the same time.
     */
    suspend fun <T> query(renewalTag: String? = null, action: (SchoolSession) -> T): T = lock.withLock {
        execute(renewalTag, action)
    }

    /**
     * Compares the id, username and password rather than the whole account, so cookie and session
     * updates made by this class still pass the check.
     */
    private fun ensure(account: SchoolAccount, expectedGeneration: Long) {
        val active = current()
        if (generation() != expectedGeneration || active == null ||
            active.id != account.id ||
            active.username != account.username ||
            active.password != account.password
        ) throw CancellationException("Account changed")
    }

    private suspend fun <T> execute(renewalTag: String?, action: (SchoolSession) -> T): T {
        var account = current() ?: throw CampusApiException("请先在账号管理中登录数字信工")
        val expectedGeneration = generation()
        if (!account.canSync) {
            throw CampusApiException(
                if (account.loginBlocked) "学校需要手动重新验证，请在账号管理中登录" else "账号尚未验证，请先在账号管理中登录"
            )
        }
        val recoveryKey = "school-renew:${account.id}"
        // A renewal tag that differs from the stored marker forces a fresh login
        val forceLogin = renewalTag?.let { marker(recoveryKey) != it } ?: false
        var authenticatedLogin = false
        if (!account.authenticated || forceLogin) {
            ensure(account, expectedGeneration)
            // A session issued within the last 60,000 ms of wall-clock time is reused even when a
            // renewal is forced, so back-to-back renewals do not log in twice.
            val recentLogin = account.authenticated && System.currentTimeMillis() - account.sessionIssuedAt in 0..60_000
            if (!recentLogin) {
                account = login(account, expectedGeneration)
                authenticatedLogin = true
            }
        }
        if (forceLogin) {
            ensure(account, expectedGeneration)
            // The tag is stored only after a login succeeded or was skipped as recent, so a failed
            // login leaves forceLogin true on the next call.
            mark(recoveryKey, requireNotNull(renewalTag))
        }
        // Two passes allow exactly one retry, made after the relogin in the authentication branch;
        // a rejection after that login blocks or backs off instead.
        repeat(2) {
            ensure(account, expectedGeneration)
            val session = SchoolSession(account)
            try {
                val result = withContext(Dispatchers.IO) { action(session) }
                ensure(account, expectedGeneration)
                val cookie = session.cookies
                val sessionCookies = session.sessionCookies
                // Writes back only when the session changed its cookies, avoiding a save on every
                // query.
                if (cookie != account.cookie || sessionCookies != account.sessionCookies) {
                    account = save(account, expectedGeneration) {
                        it.copy(cookie = cookie, sessionCookies = sessionCookies)
                    }
                }
                verified[account.id] = account to SystemClock.elapsedRealtime()
                return result
            } catch (error: CampusApiException) {
                ensure(account, expectedGeneration)
                when {
                    error.requiresUserLogin -> {
                        block(account, expectedGeneration)
                        throw error
                    }
                    // An empty identity right after a fresh automatic login counts as a login
                    // failure: loginFailures 0 becomes 1 for a 60,000 ms backoff, while 3 stays
                    // capped at 3 for 15 minutes.
                    error.emptyIdentity && authenticatedLogin -> {
                        val failures = (account.loginFailures + 1).coerceAtMost(DELAYS.size)
                        save(account, expectedGeneration) {
                            it.copy(
                                nextLoginAttemptAt = System.currentTimeMillis() + DELAYS[failures - 1],
                                loginFailures = failures
                            )
                        }
                        throw error
                    }
                    // Without a login in this call the stored session is treated as stale, so it
                    // is cleared, a login runs and the loop retries.
                    error.authenticationFailed || error.emptyIdentity -> {
                        if (authenticatedLogin) {
                            block(account, expectedGeneration)
                            throw CampusApiException(
                                "重新登录后学校仍要求额外验证，请在账号管理中检查，原数据已保留",
                                requiresUserLogin = true,
                                authenticationFailed = true
                            )
                        }
                        account = save(account, expectedGeneration) {
                            it.copy(cookie = "", authenticated = false, sessionCookies = "")
                        }
                        account = login(account, expectedGeneration)
                        authenticatedLogin = true
                    }
                    else -> throw error
                }
            }
        }
        throw CampusApiException("学校查询未完成，原数据已保留")
    }

    private suspend fun login(account: SchoolAccount, expectedGeneration: Long): SchoolAccount {
        ensure(account, expectedGeneration)
        val wait = account.nextLoginAttemptAt - System.currentTimeMillis()
        // A pending backoff of 1 to 900,000 ms refuses the attempt; for example a
        // nextLoginAttemptAt 300,000 ms ahead throws without contacting the school.
        if (wait in 1..900_000) {
            throw CampusApiException("自动登录暂时退避中，请稍后重试，已有本地数据仍可查看")
        }
        if (account.password.isBlank()) {
            block(account, expectedGeneration)
            throw CampusApiException("未保存可用密码，请在账号管理中重新登录", requiresUserLogin = true, authenticationFailed = true)
        }
        // Every busy(true) is paired with busy(false) in the finally block, whatever the outcome.
        busy(true)
        try {
            try {
                val login = withContext(Dispatchers.IO) { SchoolLoginApi.login(account.username, account.password, account.id, automatic = true) }
                ensure(account, expectedGeneration)
                // An account with a stored identity digest must log back in as that same identity;
                // a blank stored digest accepts whatever the login returns.
                if (account.identityDigest.isNotBlank() && account.identityDigest != login.identityDigest) {
                    throw CampusApiException(
                        "重新登录返回的身份与原账号不一致，请手动验证，原数据已保留",
                        requiresUserLogin = true,
                        authenticationFailed = true
                    )
                }
                val updated = save(account, expectedGeneration) {
                    it.copy(
                        cookie = login.cookie,
                        authenticated = true,
                        identityDigest = login.identityDigest,
                        sessionCookies = login.sessionCookies,
                        loginBlocked = false,
                        sessionIssuedAt = System.currentTimeMillis(),
                        nextLoginAttemptAt = 0,
                        loginFailures = 0
                    )
                }
                verified[updated.id] = updated to SystemClock.elapsedRealtime()
                recovered(updated.id)
                return updated
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                ensure(account, expectedGeneration)
                // Credential rejections block the account instead of backing off, and the rethrown
                // error is marked as needing user login.
                if (error is CampusApiException && (error.requiresUserLogin || error.authenticationFailed)) {
                    block(account, expectedGeneration)
                    throw CampusApiException(error.message ?: "学校需要手动重新登录", requiresUserLogin = true, authenticationFailed = true)
                }
                // Back off further automatic logins after each failure
                val failures = (account.loginFailures + 1).coerceAtMost(DELAYS.size)
                save(account, expectedGeneration) {
                    it.copy(
                        nextLoginAttemptAt = System.currentTimeMillis() + DELAYS[failures - 1],
                        loginFailures = failures
                    )
                }
                // Other errors keep their message when they were a CampusApiException but are
                // rethrown without any flags.
                throw CampusApiException((error as? CampusApiException)?.message ?: "自动登录暂未完成，请稍后重试，原数据已保留")
            }
        } finally {
            busy(false)
        }
    }

    /**
     * Clears the session and sets loginBlocked, then drops the verified stamp so checkAtStartup
     * will probe again, and finally notifies that manual login is needed.
     */
    private suspend fun block(account: SchoolAccount, expectedGeneration: Long) {
        save(account, expectedGeneration) {
            it.copy(
                cookie = "",
                authenticated = false,
                sessionCookies = "",
                loginBlocked = true
            )
        }
        verified.remove(account.id)
        // A failed notification does not undo the block
        try {
            manualRequired(account.id)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
        }
    }

    private companion object {
        /**
         * Backoff per consecutive failure count: one, five and fifteen minutes; counts past three
         * reuse the last entry.
         */
        val DELAYS = listOf(60_000L, 5 * 60_000L, 15 * 60_000L)
    }
}
