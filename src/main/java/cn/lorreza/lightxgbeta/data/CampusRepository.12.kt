package cn.lorreza.lightxgbeta.data

import android.app.Application
import cn.lorreza.lightxgbeta.background.CampusNotifications
import cn.lorreza.lightxgbeta.data.account.AccountSession
import cn.lorreza.lightxgbeta.domain.AcademicItem
import cn.lorreza.lightxgbeta.domain.AcademicServices
import cn.lorreza.lightxgbeta.domain.AcademicSnapshot
import cn.lorreza.lightxgbeta.domain.SchoolTerm
import cn.lorreza.lightxgbeta.update.MandatoryUpdates
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

class CampusRepository(private val context: Application) {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val accountSession = AccountSession()
    internal var accountGeneration = 0L
        private set

    private val academicLocks = AcademicServices.tables.keys.associateWith { Mutex() }

    /**
     * Downloads one academic service for the active account under that service's lock and stores it
     * in its archive; it also becomes the visible copy when [updateVisible] is set, nothing is shown
     * yet, or the shown term is the downloaded one.
     */
    suspend fun syncAcademic(
        service: String,
        term: SchoolTerm,
        allSemesters: Boolean,
        updateVisible: Boolean,
    ): Boolean {
        data class Commit(val snapshot: AcademicSnapshot, val changed: List<AcademicItem>)

        if (managingAccounts) return false
        val lock = academicLocks[service] ?: return false
        // A sync of this service already in progress makes this call return false at once instead
        // of waiting for it.
        if (!lock.tryLock()) return false
        academicLoading = academicLoading + service
        val account = preferences.accounts.firstOrNull { it.id == preferences.activeAccount }
        val session = accountSession.current()
        val generation = accountGeneration
        try {
            if (account == null || !account.canSync || session == null) {
                academicErrors = academicErrors + (service to "请先在账号管理中登录并验证数字信工账号")
                return false
            }
            val fresh = schoolAccess.query { client -> synchronizeAcademic(service, term, allSemesters, client) }
            // An account switch during the network query bumps the generation, so the downloaded
            // data is dropped and not written under the new account.
            if (generation != accountGeneration) return false
            val table = AcademicServices.tables.getValue(service)
            val archiveKey = academicArchive(account.id, fresh)
            val current = if (updateVisible) null else academicRecords[service]
            val publish = current == null || current.term == fresh.term
            val committed = withContext(Dispatchers.IO) {
                // A null result counts as not committed, so nothing is published and false is
                // returned.
                accountSession.ifCurrent(session) {
                    store().transaction {
                        val cached = store().read(table, archiveKey)?.let(AcademicRecordsJson::decode)
                        val cachedItems = cached?.items?.associateBy { it.id }.orEmpty()
                        // With no cached archive every list stays empty, so a first download never
                        // triggers a notification.
                        val changed = cached?.let { _ -> fresh.items.filter { cachedItems[it.id]?.fields != it.fields } }.orEmpty()
                        val marked = fresh.copy(items = fresh.items.map { item ->
                            val old = cachedItems[item.id]
                            // Once set, isNew stays true on later syncs; on a first download no
                            // item is marked new.
                            item.copy(isNew = old?.isNew == true || cached != null && old?.fields != item.fields)
                        })
                        store().write(table, archiveKey, AcademicRecordsJson.encode(marked))
                        if (publish) {
                            store().write(table, account.id, AcademicRecordsJson.encode(marked))
                        }
                        Commit(marked, changed)
                    }
                }
            }
            // The generation is checked again after the IO write, so a switch during storage
            // leaves the UI and notifications untouched.
            committed?.takeIf { generation == accountGeneration }?.also { result ->
                MandatoryUpdates.businessDataSucceeded()
                if (publish) academicRecords = academicRecords + (service to result.snapshot)
                academicErrors = academicErrors - service
                val grades = service == "grades" && preferences.gradeNotifications
                val exams = service == "exam" && preferences.examNotifications
                if ((grades || exams) && result.changed.isNotEmpty()) {
                    // With three changed items, the body names the first title followed by
                    // "等3门课程".
                    CampusNotifications.send(
                        context,
                        if (grades) "grades" else "exams",
                        if (grades) "成绩有更新" else "考试安排有更新",
                        "${result.changed.first().title}${if (result.changed.size > 1) "等${result.changed.size}门课程" else ""}有新信息，请进入 App 查看",
                        if (grades) 104 else 105,
                    )
                }
            }
            return generation == accountGeneration && committed != null
        } catch (cause: CancellationException) { throw cause } catch (cause: Exception) {
            if (generation == accountGeneration) {
                academicErrors = academicErrors + (service to ((cause as? CampusApiException)?.message ?: "学校数据格式变化或请求失败，旧数据已保留"))
            }
            return false
        } finally {
            academicLoading = academicLoading - service
            lock.unlock()
        }
    }

}
