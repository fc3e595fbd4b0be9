/*
 * Merges caches read from disk into the repository's in-memory state. It drops them if the
 * account, generation or course scope changed in the meantime. It then refreshes widgets and
 * reports any unreadable caches.
 */
package cn.lorreza.lightxgbeta.data

import cn.lorreza.lightxgbeta.domain.AcademicSnapshot
import cn.lorreza.lightxgbeta.domain.ChatMessage
import cn.lorreza.lightxgbeta.domain.Course
import cn.lorreza.lightxgbeta.domain.Electricity
import cn.lorreza.lightxgbeta.domain.ElectricityHistory
import cn.lorreza.lightxgbeta.domain.Preferences
import cn.lorreza.lightxgbeta.domain.Weather

private suspend fun CampusRepository.applyLoadedCaches(generation: Long, prefs: Preferences, courseKey: String, courseStamp: Long, courseStart: List<Course>, loadedCourses: List<Course>, loadedPending: List<Course>, loadedCourseStamp: Long, loadedAcademic: Map<String, AcademicSnapshot>, cache: Electricity?, historyGeneration: Long, historyCache: ElectricityHistory?, weatherCache: Weather?, loadedConversation: List<ChatMessage>?, invalid: Set<String>) {
    /* 账号或课表已变化时，旧磁盘数据不能回写。 */
    if (generation != accountGeneration || preferences.activeAccount != prefs.activeAccount || courseScope() != courseKey) return
    /* 最近一次成功同步若发生在缓存读取之后，不能被旧缓存覆盖。 */
    if (lastCourseUpdate == courseStamp && courses == courseStart) {
        courses = loadedCourses
        pendingCourses = loadedPending
        lastCourseUpdate = loadedCourseStamp
    }
    academicRecords = loadedAcademic
    schoolCachesLoading = false
    if (loaded) learning.reloadContext()
    /* 寝室未变时才应用电费与历史缓存。 */
    if (preferences.dorm == prefs.dorm) electricity = cache
    // History is applied only if the dorm and electric generation still match and the cache is not
    // older than the history already in memory; a null on either side lets it through.
    if (preferences.dorm == prefs.dorm && historyGeneration == electricGeneration && (electricityHistory == null || historyCache == null || historyCache.updated >= electricityHistory!!.updated)) electricityHistory = historyCache
    if (preferences.cityCode == prefs.cityCode) weather = weatherCache
    // A cached conversation does not replace messages while the AI is busy.
    if (!aiBusy) loadedConversation?.let {
        messages = it
        chatLoaded = true
    }
    updateWidgets()
    // Unreadable cache names are joined with the Chinese enumeration comma into one message.
    if (invalid.isNotEmpty()) tell("${invalid.joinToString("、")}缓存暂时无法读取，原文件已保留，其他功能可继续使用")
}
