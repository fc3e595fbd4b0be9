package cn.lorreza.lightxgbeta.data

import cn.lorreza.lightxgbeta.domain.SchoolAccount

/** Deletes the pending login-expired job of one account. */
internal fun CampusRepository.removeLoginExpiredJob(account: SchoolAccount): Result<Unit> = runCatching {
    // Any exception from store() or delete is returned as a failed Result instead of being thrown.
    store().delete("jobs", "login-expired-" + account.id)
}
