package cn.lorreza.lightxgbeta.data

import android.app.Application
import android.app.NotificationManager
import cn.lorreza.lightxgbeta.background.CampusNotifications
import cn.lorreza.lightxgbeta.data.account.AccountSession
import cn.lorreza.lightxgbeta.domain.SchoolAccount
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CampusRepository internal constructor(
    private val context: Application,
    private val scope: CoroutineScope,
) {
    private val learning = LearningRepository(this.context, store(), { preferences.loginNotifications })

    internal val preferencesLock = Mutex()

    internal var accountGeneration = 0L

    internal val accountSession = AccountSession()

    internal suspend fun saveSchoolAccount(
        expected: SchoolAccount,
        generation: Long,
        transform: (SchoolAccount) -> SchoolAccount
    ): SchoolAccount = preferencesLock.withLock {
        // Re-reads the stored account and aborts if the active account or its credentials changed meanwhile.
        fun currentAccount(): SchoolAccount {
            val account = preferences.accounts.firstOrNull { it.id == expected.id }
            if (generation != accountGeneration ||
                preferences.activeAccount != expected.id ||
                account == null ||
                account.username != expected.username ||
                account.password != expected.password
            ) {
                throw CancellationException("Account changed")
            }
            return account
        }

        val current = currentAccount()
        val updated = transform(current)
        // An unchanged transform skips both the write and the lease check.
        if (updated == current) return@withLock current
        val nextPreferences = preferences.copy(
            accounts = preferences.accounts.map { if (it.id == current.id) updated else it }
        )
        // Take the session lease before the write so the store is only written while that same
        // session is still current.
        val lease = accountSession.current() ?: throw CancellationException("Account changed")
        val committed = withContext(Dispatchers.IO) {
            accountSession.ifCurrent(lease) {
                store().write("preferences", value = PreferencesJson.encode(nextPreferences))
                true
            } == true
        }
        // Re-check after the IO write, because the active account may have changed while this call
        // was suspended. If it did, this throws before the in-memory preferences are replaced.
        currentAccount()
        if (!committed) throw CancellationException("Account changed")
        // The learning context is reset only when canSync actually flips.
        if (current.canSync != updated.canSync) learning.invalidateContext()
        preferences = nextPreferences
        updated
    }

    /** 学校登录态刷新失败、需要人工重新验证时发一次性提示；受全局开关约束，并按账号去重。 */
    internal suspend fun notifySchoolLoginRequired(id: String) {
        if (preferences.activeAccount != id || !preferences.loginNotifications) return
        val marker = "login-expired-$id"
        if (jobMarker(marker) != null) return
        if (!CampusNotifications.send(
                context,
                "account",
                "学校需要重新验证",
                "自动登录未能恢复，请在账号管理中检查，已有本地数据会继续保留",
                106
            )
        ) return
        // The marker is stored only after a successful send, so a failed send is retried on the
        // next call.
        markJob(marker, "sent")
    }

    /** 会话重新验证成功后，清掉该账号的"需要人工重新验证"去重标记，允许下次失效再提示。 */
    internal suspend fun schoolLoginRecovered(id: String) {
        withContext(Dispatchers.IO) {
            // Failures are ignored so the notification cancel below still runs.
            runCatching { store().delete("jobs", "login-expired-$id") }
        }
        if (preferences.activeAccount == id) {
            // Id 106 must match the id used by notifySchoolLoginRequired.
            context.getSystemService(NotificationManager::class.java)
                .cancel(106)
        }
    }

}
