/*
 * Runs after a verified account is added: it removes that account's login-expired job on the IO
 * dispatcher, then syncs school courses.
 */
package cn.lorreza.lightxgbeta.data

import cn.lorreza.lightxgbeta.domain.SchoolAccount
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AddAccountSyncCoroutine(
    private val repository: CampusRepository,
    private val account: SchoolAccount,
) {
    suspend fun run() {
        withContext(Dispatchers.IO) { repository.removeLoginExpiredJob(account) }
        repository.syncSchoolCourses()
    }
}
