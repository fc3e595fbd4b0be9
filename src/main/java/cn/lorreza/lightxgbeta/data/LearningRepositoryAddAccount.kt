/*
 * Adds an account, or updates the password of an existing one, then makes it active, saves it and
 * starts a refresh.
 */
package cn.lorreza.lightxgbeta.data

import android.widget.Toast
import kotlinx.coroutines.sync.withLock

/** 把账号和密码加入本机；尚未同意条款时先请求同意，已存在的同名账号会更新密码。 */
internal suspend fun LearningRepository.addAccount(username: String, password: String) {
    // Blank input is ignored without any message.
    if (username.isBlank() || password.isBlank()) return
    if (access().context == null) {
        syncStatus = access().reason
        Toast.makeText(context, access().reason, Toast.LENGTH_SHORT).show()
        return
    }
    // The same credentials go to add inside the consent callback, and nothing is stored yet.
    if (!termsAccepted) {
        requestConsent { add(username, password) }
        return
    }
    commit.withLock {
        // The lookup uses the trimmed name, so " bob" matches "bob" and keeps its id, but the
        // password is stored untrimmed.
        val existing = accounts.firstOrNull { it.username == username.trim() }
        val account = existing?.copy(password = password, lastVerifiedAt = 0L)
            ?: LearningAccount(username = username.trim(), password = password)
        // The old entry is removed before appending, so each id appears once and this account ends
        // up last.
        accounts = accounts.filterNot { it.id == account.id } + account
        active = account.id
        generation += 1L
        verification = null
        error = ""
        saveAccounts()
        loadItems()
    }
    refresh(true)
}
