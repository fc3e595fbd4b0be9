/*
 * Applies a downloaded course list for one account inside a store transaction, only while the
 * lease is still current. If the download matches the school or cached copy, it updates the stored
 * lists and the in-memory state. Anything else is saved as pending for confirmation.
 */
package cn.lorreza.lightxgbeta.data

import cn.lorreza.lightxgbeta.data.account.AccountSession
import cn.lorreza.lightxgbeta.domain.Course

internal suspend fun CampusRepository.applyImportedCourses(lease: AccountSession.Lease, account: String, downloaded: List<Course>, generation: Long) {
    accountSession.ifCurrent(lease) {
        store().transaction {
            val school = store().read("school_courses", account)?.let(CourseJson::decode) ?: emptyList()
            val cached = store().read("courses", account)?.let(CourseJson::decode) ?: emptyList()
            // 导入内容与学校版本或本地缓存有一处一致时直接应用，否则留作待确认课表。
            val first = downloaded == school || cached == school || cached == downloaded
            if (!first) {
                store().write("pending_courses", account, CourseJson.encode(downloaded))
                if (generation == accountGeneration) pendingCourses = downloaded
                return@transaction
            }
            store().write("school_courses", account, CourseJson.encode(downloaded))
            if (downloaded != school) store().write("courses", account, CourseJson.encode(downloaded))
            val stamp = System.currentTimeMillis()
            store().write("jobs", "course-update-$account", stamp.toString())
            // Disk writes above always happen, but in-memory state changes only if the account
            // generation has not moved on.
            if (generation != accountGeneration) return@transaction
            learning.invalidateContext()
            // A download equal to the school copy keeps the user's cached list on screen;
            // otherwise the new list is shown.
            courses = if (downloaded == school) cached else downloaded
            lastCourseUpdate = stamp
        }
    }
}
