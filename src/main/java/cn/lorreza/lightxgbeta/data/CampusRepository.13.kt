package cn.lorreza.lightxgbeta.data

import android.content.Context
import cn.lorreza.lightxgbeta.data.account.AccountSession
import cn.lorreza.lightxgbeta.domain.AcademicServices
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

// This file shows part 13 of 16 of the CampusRepository class. This part covers marking
// academic records as read and the startup sequence that syncs configured data.
// Members of the class used here and declared in other parts:
//   val preferences: Preferences
//   var academicRecords: Map<String, AcademicSnapshot>
//   var initializing: Boolean
//   fun tell(message: String)
//   suspend fun syncSchoolCourses(SchoolTerm?, String?, Boolean)
//   suspend fun syncAcademic(String, SchoolTerm?, Boolean, Boolean)
//   suspend fun refresh(Boolean, Boolean, Boolean, Boolean)
class CampusRepository(
    private val context: Context,
    private val scope: CoroutineScope,
) {
    private val accountSession = AccountSession(context)
    private var accountGeneration = 0L

    // One lock per academic service, so read-state writes for a service never overlap.
    private val academicLocks: Map<String, Mutex> = AcademicServices.names.keys.associateWith { Mutex() }

    fun markAcademicRead(service: String, expectedAccount: String = preferences.activeAccount): Job = scope.launch {
        // A service absent from AcademicServices.names has no lock and is ignored.
        val lock = academicLocks[service] ?: return@launch
        lock.withLock {
            // A request made for one account is dropped if another account became active before
            // the lock was acquired.
            if (preferences.activeAccount != expectedAccount) return@withLock
            val snapshot = academicRecords[service] ?: return@withLock
            val lease = accountSession.current() ?: return@withLock
            val account = preferences.activeAccount
            val generation = accountGeneration
            val next = snapshot.copy(items = snapshot.items.map { it.copy(unread = false) })
            try {
                withContext(Dispatchers.IO) {
                    saveAcademicReadState(service, account, next, context, lease)
                }
                // The save suspends, so the account may switch meanwhile; the in-memory map is
                // updated only if the account and generation still match the values captured
                // before saving.
                if (generation == accountGeneration && account == preferences.activeAccount) {
                    academicRecords = academicRecords + (service to next)
                }
            } catch (_: Exception) {
                // On failure academicRecords keeps the old snapshot, so the items stay unread.
                tell("已读状态保存失败，可稍后重试")
            }
        }
    }

    suspend fun initializeConfigured() {
        // A call made while another is running returns at once; finally clears the flag even when
        // a sync throws.
        if (initializing) return
        initializing = true
        try {
            // Checked again before each service because a suspended sync may change the active
            // account or its sync flag.
            fun syncable() = preferences.accounts.any { it.id == preferences.activeAccount && it.canSync }
            if (syncable()) {
                syncSchoolCourses()
                AcademicServices.names.keys.forEach { service ->
                    if (syncable()) syncAcademic(service)
                }
            }
            if (preferences.dorm != null || preferences.amapKey.isNotBlank()) refresh()
        } finally {
            initializing = false
        }
    }
}
