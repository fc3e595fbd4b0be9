package cn.lorreza.lightxgbeta.data.account

import cn.lorreza.lightxgbeta.data.security.LocalAccountId

/**
 * Capture an immutable lease once, then commit account-scoped work only if
 * that lease is still current.
 */
class AccountSession {
    class Lease(
        internal val owner: AccountSession,
        val account: LocalAccountId,
        internal val token: Any,
    )

    private var active: Lease? = null

    /**
     * Each activation gets a fresh token, so reactivating the same account still makes older
     * leases stale.
     */
    @Synchronized
    fun activate(account: LocalAccountId): Lease =
        Lease(this, account, Any()).also { active = it }

    @Synchronized
    fun current(): Lease? = active

    @Synchronized
    fun signOut() {
        active = null
    }

    /**
     * Holds the lock while commit runs, so activate or signOut cannot switch accounts mid-commit.
     * Token identity decides, not account equality.
     */
    @Synchronized
    internal fun <T> ifCurrent(lease: Lease, commit: (LocalAccountId) -> T): T? =
        active?.takeIf { lease.owner === this && lease.token === it.token }?.let { commit(it.account) }
}
