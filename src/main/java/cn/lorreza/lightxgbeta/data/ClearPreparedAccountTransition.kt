/*
 * Deletes the account-transition job only when its phase is "prepared", returning any failure in
 * the Result.
 */
package cn.lorreza.lightxgbeta.data

import org.json.JSONObject

internal fun CampusRepository.clearPreparedAccountTransition(): Result<Unit> = runCatching {
    if (store().read("jobs", "account-transition")?.let { JSONObject(it).optString("phase") } == "prepared") {
        store().delete("jobs", "account-transition")
    }
}
