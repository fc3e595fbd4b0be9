/*
 * Writes an account change in one store transaction: optionally clears stored learning accounts,
 * deletes the removed account, saves the new preferences and records the transition job.
 */
package cn.lorreza.lightxgbeta.data

import cn.lorreza.lightxgbeta.domain.Preferences
import org.json.JSONObject

internal fun CampusRepository.writeSchoolAccountTransaction(
    destructive: Boolean,
    clearLearning: Boolean,
    removeId: String?,
    next: Preferences,
) = store().transaction {
    if (destructive && clearLearning) {
        learning.clearAccountsInStorage(store())
    }
    removeId?.let(store()::deleteAccount)
    store().write("preferences", json = PreferencesJson.encode(next))
    // A destructive learning clear leaves a "cleanup" marker; otherwise any existing marker,
    // including a "prepared" one, is removed.
    if (destructive && clearLearning) {
        store().write(
            "jobs",
            "account-transition",
            JSONObject().put("phase", "cleanup").toString(),
        )
    } else {
        store().delete("jobs", "account-transition")
    }
}
