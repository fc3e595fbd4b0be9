/*
 * Deletes one kind of stored data for the account in the given preferences, then may restart the
 * session and always reloads caches. Electricity and weather are cleared under their own commit
 * locks and bump a generation counter; an unknown kind matches no branch and only triggers the
 * reload.
 */
package cn.lorreza.lightxgbeta.data

import cn.lorreza.lightxgbeta.domain.AcademicServices
import cn.lorreza.lightxgbeta.domain.Preferences
import cn.lorreza.lightxgbeta.ui.markdown.MarkdownCache

internal suspend fun CampusRepository.clearDataKind(
    kind: String,
    p: Preferences,
    schoolData: Boolean,
) {
    when {
        kind == "courses" -> store().deleteCourses(p.activeAccount)
        kind == "electricity" -> synchronized(electricCommitLock) {
            electricGeneration++
            electricityHistory = null
            electricityHistoryError = ""
            electricityHistoryAttempts.clear()
            // Without a dorm only the in-memory electricity state is reset; otherwise both dorm
            // rows go in one transaction.
            p.dorm?.let { dorm ->
                store().transaction {
                    store().delete("electricity", dormScope(dorm))
                    store().delete("electricity", electricityHistoryScope(dorm))
                }
            }
        }
        kind == "weather" -> synchronized(weatherCommitLock) {
            weatherGeneration++
            weather = null
            store().delete("weather", weatherScope(p))
        }
        kind == "chat" -> synchronized(chatCommitLock) {
            store().delete("chat")
            MarkdownCache.clear()
        }
        // getValue cannot fail here because the branch is guarded by the membership check.
        kind in AcademicServices.tables -> store().deleteFamily(
            AcademicServices.tables.getValue(kind),
            p.activeAccount,
        )
    }
    // Only restarts the session when the cleared account is the one currently active.
    if (schoolData && p.activeAccount == preferences.activeAccount) {
        activateSession()
    }
    loadCaches()
}
