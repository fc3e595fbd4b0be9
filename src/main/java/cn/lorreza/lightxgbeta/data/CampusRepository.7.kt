package cn.lorreza.lightxgbeta.data

import cn.lorreza.lightxgbeta.domain.Dorm
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// This file is an excerpt of CampusRepository. It holds the methods that start account, dorm and
// timetable-mode changes as background jobs. The members it uses from the rest of the class:
//   val preferences: Preferences
//   fun setElectricity(electricity: Electricity?)
//   private fun setElectricityError(s: String)
//   fun update(transform: (Preferences) -> Preferences): Job
//   fun update(transform: (Preferences) -> Preferences, done: () -> Unit): Job
//   private fun Preferences.applyDorm(dorm: Dorm): Preferences
//   private suspend fun changeSchoolAccount(target: String?, removeId: String? = null, clearLearning: Boolean = false, approvedLearning: Set<String> = emptySet(), expectedAccount: String): Boolean
class CampusRepository(
    private val scope: CoroutineScope,
) {

    /**
     * The returned Job is update's, so joining it does not wait for selectDormBody, which is
     * launched separately in the done callback.
     */
    fun selectDorm(dorm: Dorm): Job =
        update({ it.applyDorm(dorm) }) {
            // Runs only after the dorm change is applied, clearing the old reading and error
            // before the new body starts.
            setElectricity(null)
            setElectricityError("")
            scope.launch { selectDormBody(dorm, this@CampusRepository) }
        }

    fun addAccount(username: String, password: String, verify: Boolean): Job =
        scope.launch { addAccountBody(username, password, this@CampusRepository, verify) }

    fun switchAccount(id: String): Job = scope.launch {
        // Read inside the coroutine, so this is the active account when the job runs, not when
        // switchAccount was called.
        val expected = preferences.activeAccount
        changeSchoolAccount(id, expectedAccount = expected)
    }

    /**
     * Unlike switchAccount, the expectedAccount default is read at call time.
     */
    fun setLocalTimetableMode(
        enabled: Boolean,
        clearLearning: Boolean = false,
        approvedLearning: Set<String> = emptySet(),
        restoreAccount: String? = null,
        expectedAccount: String = preferences.activeAccount,
    ): Job = scope.launch {
        localTimetableModeBody(
            enabled, restoreAccount, this@CampusRepository,
            clearLearning, approvedLearning, expectedAccount,
        )
    }

    fun removeAccount(
        id: String,
        clearLearning: Boolean = false,
        approvedLearning: Set<String> = emptySet(),
        expectedAccount: String = preferences.activeAccount,
    ): Job = scope.launch {
        changeSchoolAccount(
            null,
            removeId = id,
            clearLearning = clearLearning,
            approvedLearning = approvedLearning,
            expectedAccount = expectedAccount,
        )
    }

}
