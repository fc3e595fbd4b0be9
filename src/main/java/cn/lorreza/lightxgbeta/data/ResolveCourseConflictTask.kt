/*
 * Applies a resolved course conflict for one account. The work runs through the account session's
 * ifCurrent check with the held lease. Inside one store transaction, the pending list is saved as
 * school courses, optionally also as courses, and then the pending entry is deleted.
 */
package cn.lorreza.lightxgbeta.data

import cn.lorreza.lightxgbeta.data.account.AccountSession
import cn.lorreza.lightxgbeta.domain.Course

internal class ResolveCourseConflictTask(
    private val repository: CampusRepository,
    private val lease: AccountSession.Lease,
    private val account: String,
    private val pending: List<Course>,
    private val useDownloaded: Boolean,
) {
    suspend fun invokeSuspend() = repository.accountSession.ifCurrent(lease) { _ ->
        repository.store().transaction {
            repository.store().write("school_courses", account, CourseJson.encode(pending))
            // Both keys receive the same encoded pending list.
            if (useDownloaded) repository.store().write(
                "courses",
                account,
                CourseJson.encode(pending)
            )
            repository.store().delete("pending_courses", account)
        }
    }
}
