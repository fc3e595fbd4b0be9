/*
 * Runs encrypted record reads and writes only while a lease is still the session's active one,
 * scoping each record to that lease's account; the store call runs inside the session's
 * synchronized check, so activate or signOut waits until it ends.
 */
package cn.lorreza.lightxgbeta.data.account

import cn.lorreza.lightxgbeta.data.security.EncryptedRecordStore
import cn.lorreza.lightxgbeta.data.security.LocalAccountId
import cn.lorreza.lightxgbeta.data.security.RecordScope

/**
 * Couples account inspection and encrypted I/O behind an opaque lease.
 */
class AccountScopedRecords(
    private val records: EncryptedRecordStore,
    private val session: AccountSession,
) {
    fun writeIfCurrent(lease: AccountSession.Lease, record: String, plaintext: ByteArray): Boolean =
        session.ifCurrent(lease) { account ->
            records.write(RecordScope.Account(account), record, plaintext)
            true
        } ?: false

    /**
     * Null means either a stale lease or a null from the store.
     */
    fun readIfCurrent(lease: AccountSession.Lease, record: String): ByteArray? =
        session.ifCurrent(lease) { account ->
            records.read(RecordScope.Account(account), record)
        }
}
