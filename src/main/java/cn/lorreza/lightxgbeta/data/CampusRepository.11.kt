package cn.lorreza.lightxgbeta.data

import cn.lorreza.lightxgbeta.data.account.AccountSession
import cn.lorreza.lightxgbeta.domain.AcademicSnapshot
import cn.lorreza.lightxgbeta.domain.Course
import cn.lorreza.lightxgbeta.domain.SchoolTerm
import cn.lorreza.lightxgbeta.update.MandatoryUpdates
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class CampusRepository(
    private val scope: CoroutineScope,
    private val learning: LearningRepository,
    private val preferencesLock: Mutex = Mutex(),
    private val schoolLock: Mutex = Mutex(),
    private val accountSession: AccountSession
) {
    /** Finished loads compare it with the value they started with before applying their results. */
    private var accountGeneration = 0L

    suspend fun syncSchoolCourses(
        selected: SchoolTerm?,
        freshLoginFor: String?,
        includeLearning: Boolean = true
    ): Boolean {
        // Returns false without waiting while another sync holds the lock. The lock is taken
        // before the try, so this return never reaches the unlock in finally.
        if (managingAccounts || !schoolLock.tryLock()) return false
        schoolRefreshing = true
        learning.invalidateContext()
        val active = preferences.accounts.firstOrNull { it.id == preferences.activeAccount }
        val lease = accountSession.current()
        val loadGeneration = accountGeneration
        try {
            if (active == null || !active.canSync || lease == null) {
                schoolError = "未登录数字信工，请先在账号管理中登录并验证"
                return false
            }
            // Network is off the preferences lock. The active generation and
            // session owner must still match when the merged result lands.
            val result = schoolAccess.query(freshLoginFor) { client ->
                SchoolAcademicApi.courses(client, selected)
            }
            MandatoryUpdates.businessDataSucceeded()
            if (accountGeneration != loadGeneration) return false
            preferencesLock.withLock {
                data class Merge(val effective: List<Course>, val pending: List<Course>?)

                val base = preferences
                val changedWeek = result.semesterStart != null &&
                    (!base.semesterConfirmed || base.schoolTerms[active.id].let { it != null && it != result.term })
                // Persist this account's fetched term.
                val updatedTerms = base.schoolTerms + (active.id to result.term)
                // Adopt the fetched semester start only when the week anchor changed.
                val updatedWeekAnchor = if (changedWeek) requireNotNull(result.semesterStart) else base.semester
                val updatedPreferences = base.copy(
                    semester = updatedWeekAnchor,
                    semesterConfirmed = base.semesterConfirmed || changedWeek, schoolTerms = updatedTerms
                )
                val target = courseScope(updatedPreferences)
                val savedAt = System.currentTimeMillis()
                // Merge both keyed scopes inside one storage transaction. `courses`
                // follows the fetched timetable unless it was edited locally; a
                // conflicting edit leaves the fetched timetable pending.
                val merge = withContext(Dispatchers.IO) {
                    // If the session lease is no longer current, nothing is written and merge is
                    // null, so in-memory preferences stay unchanged too.
                    accountSession.ifCurrent(lease) {
                        store().transaction {
                            val previousTimetable = store().read("school_courses", target)?.let(CourseJson::decode).orEmpty()
                            val currentTimetable = store().read("courses", target)?.let(CourseJson::decode)
                                // Seed only a missing timetable, and only while this account has no stored term.
                                ?: if (base.schoolTerms[active.id] == null) {
                                    // Inherit the courses kept under the active account key.
                                    store().read("courses", base.activeAccount)?.let(CourseJson::decode).orEmpty()
                                } else {
                                    emptyList()
                                }
                            // Sorted by id so server ordering alone never counts as a change
                            // against the stored copy, which is written from this sorted list.
                            val incoming = result.courses.sortedBy { it.id }
                            // Three-way merge against the last fetched copy. With previous A and
                            // incoming B, a local A takes B, a local edit C keeps C and parks B as
                            // pending, and a local B takes B. If incoming equals previous, the
                            // local list stays.
                            val changedSchoolCourses =
                                incoming != previousTimetable && currentTimetable != previousTimetable && currentTimetable != incoming
                            val effectiveCourses = if (!changedSchoolCourses && incoming != previousTimetable) incoming else currentTimetable
                            store().write("courses", target, CourseJson.encode(effectiveCourses))
                            if (changedSchoolCourses) store().write("pending_courses", target, CourseJson.encode(incoming))
                            else {
                                // The fetched baseline only advances without a conflict, so a
                                // pending timetable is still compared against the copy the edit
                                // was made from.
                                store().write("school_courses", target, CourseJson.encode(incoming))
                                store().delete("pending_courses", target)
                            }
                            store().write("jobs", "course-update-$target", savedAt.toString())
                            store().write("preferences", value = PreferencesJson.encode(updatedPreferences))
                            Merge(effectiveCourses, incoming.takeIf { changedSchoolCourses })
                        }
                    }
                }
                if (merge != null) {
                    preferences = updatedPreferences
                    // The generation can change during the IO write. Preferences are still
                    // adopted, but course state for another account is not overwritten.
                    if (accountGeneration == loadGeneration) {
                        courses = merge.effective
                        pendingCourses = merge.pending
                        lastCourseUpdate = savedAt
                        schoolCachesLoading = false
                        schoolYears = result.years
                        schoolError = ""
                    }
                }
            }
            return accountGeneration == loadGeneration
        } catch (e: CancellationException) {
            // Rethrown so cancellation is not reported as a query failure.
            throw e
        } catch (e: Exception) {
            if (accountGeneration == loadGeneration) schoolError = (e as? CampusApiException)?.message ?: "学校课表格式变化或查询失败，原课表已保留"
            return false
        } finally {
            schoolRefreshing = false
            schoolLock.unlock()
            // This runs after every outcome, including the not-logged-in return.
            if (includeLearning && learning.account != null) learning.refresh()
        }
    }

    private fun academicArchive(account: String, snapshot: AcademicSnapshot): String =
        // Without a term, fall back to the academic year from the summary.
        "$account|${snapshot.term?.key ?: "${snapshot.summary.firstOrNull { it.first == "学年" }?.second?.let { "$it-all" } ?: "all"}"}"
}
