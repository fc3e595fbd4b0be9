/*
 * Runs background catch-up work for campus data and weather-based reminders. catchUp loops over
 * DailyJob entries and skips any job that is not needed for the current preferences and visible
 * home modules. For each remaining job it asks UpdateClock for the latest due time, skips when the
 * stored marker already equals it, and otherwise refreshes and records the marker on success. It
 * may then call refreshWeather, which sends laundry and weather notifications. Progress is kept in
 * repo job markers, and preferences are re-read after suspensions so work is dropped if the
 * account or settings changed.
 */
package cn.lorreza.lightxgbeta.background

import cn.lorreza.lightxgbeta.data.CampusRepository
import cn.lorreza.lightxgbeta.domain.DailyJob
import cn.lorreza.lightxgbeta.domain.Dorm
import cn.lorreza.lightxgbeta.domain.HomeModule
import cn.lorreza.lightxgbeta.domain.LaundryReminders
import cn.lorreza.lightxgbeta.domain.Preferences
import cn.lorreza.lightxgbeta.domain.SchoolClock
import cn.lorreza.lightxgbeta.domain.UpdateClock
import cn.lorreza.lightxgbeta.domain.Weather
import cn.lorreza.lightxgbeta.domain.WeatherReminderSlot
import cn.lorreza.lightxgbeta.domain.WeatherReminderWindow
import cn.lorreza.lightxgbeta.domain.WeatherReminders
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId

object CampusJobs {
    /**
     * Taken with tryLock, so a catchUp that overlaps another returns at once instead of waiting.
     */
    private val lock = Mutex()
    /**
     * Serializes weather fetching with the laundry and weather reminder checks, so marker reads
     * and writes for one reminder never interleave.
     */
    private val weatherLock = Mutex()
    private const val FOREGROUND_REFRESH_MARKER = "foreground-refresh"
    /**
     * 30 × 60,000 ms is 30 minutes between foreground refreshes.
     */
    private const val FOREGROUND_REFRESH_COOLDOWN_MS = 30 * 60_000L

    /**
     * Hex-encodes the 32-byte SHA-256 digest of customerId into 64 lowercase characters. Marker
     * keys therefore hold a digest rather than the raw id, and switching dorms produces a new key,
     * so the electricity job runs again.
     */
    private fun roomTag(dorm: Dorm): String =
        MessageDigest.getInstance("SHA-256").digest(dorm.customerId.toByteArray())
            .joinToString("") { "%02x".format(it) }

    /**
     * onlyJob limits the loop to one job and also skips the weather step. foreground turns on the
     * cooldown and, with a custom home, limits work to the visible modules.
     */
    suspend fun catchUp(
        repo: CampusRepository,
        onlyJob: DailyJob? = null,
        foreground: Boolean = false,
    ) {
        if (repo.managingAccounts) return
        // Learning reminders are handled before the lock check, so they still run when another
        // catch-up holds the lock.
        LearningReminders.catchUp(repo)
        if (!lock.tryLock()) return
        try {
            if (foreground) {
                val startedAt = System.currentTimeMillis()
                val last = repo.jobMarker(FOREGROUND_REFRESH_MARKER)?.toLongOrNull()
                // A last time in the future gives a negative difference and falls outside the
                // range, so the refresh goes ahead. If last was 29 minutes ago, the call returns;
                // at exactly 30 minutes it proceeds.
                if (last != null && startedAt - last in 0..<FOREGROUND_REFRESH_COOLDOWN_MS) return
                // 先记下本次刷新时间，冷却期内不再重复刷新
                repo.markJob(FOREGROUND_REFRESH_MARKER, startedAt.toString())
            }
            // Snapshot of the preferences. Later comparisons with repo.preferences detect an
            // account switch during a suspended refresh.
            val preferences = repo.preferences
            val now = LocalDateTime.now()
            val installedAt = Instant.ofEpochMilli(preferences.installedAt).atZone(ZoneId.systemDefault()).toLocalDateTime()
            val schoolConfigured = preferences.accounts.any { it.id == preferences.activeAccount && it.canSync }
            // Background runs never set this, so home-module selection only narrows foreground
            // refreshes.
            val customVisible = foreground && preferences.customHomeEnabled
            val homeModules = preferences.homeModules
            val coursesNeeded = schoolConfigured && (!customVisible || HomeModule.COURSES in homeModules)
            val learningConfigured = repo.learning.account != null && repo.learningLoginAvailable &&
                    (!customVisible || HomeModule.LEARNING in homeModules)
            for (job in DailyJob.entries.filter { onlyJob == null || it == onlyJob }) {
                // break rather than continue, so no later job runs once account management starts
                // or the active account changes.
                if (repo.managingAccounts || repo.preferences.activeAccount != preferences.activeAccount) break
                val needed = when (job) {
                    DailyJob.ELECTRICITY -> preferences.dorm != null &&
                            (!customVisible || HomeModule.ELECTRICITY in homeModules || HomeModule.MONTHLY in homeModules)
                    DailyJob.COURSES -> coursesNeeded || learningConfigured
                    // The academic job is skipped whenever the custom home is visible.
                    DailyJob.ACADEMIC -> !customVisible && schoolConfigured
                }
                if (!needed) continue
                // A null result means nothing is due yet, so the job is skipped.
                val due = UpdateClock.latestDue(job, now, preferences.installation, installedAt) ?: continue
                // With active account "a" and learning active "b", the courses tag is "a:b" and
                // the key is "job:COURSES:a:b".
                val tag = when (job) {
                    DailyJob.ELECTRICITY -> roomTag(preferences.dorm!!)
                    DailyJob.COURSES -> "${preferences.activeAccount}:${repo.learning.active}"
                    DailyJob.ACADEMIC -> preferences.activeAccount
                }
                val marker = due.toString()
                val key = "job:${job.name}:$tag"
                // A stored marker equal to this due time means the job already finished for this
                // period.
                if (repo.jobMarker(key) == marker) continue
                // 自定义首页只刷新可见的课表与学习模块，各自记录完成日期
                if (customVisible && job == DailyJob.COURSES) {
                    val coursesKey = "home-courses:${preferences.activeAccount}"
                    val learningKey = "home-learning:$tag"
                    if (coursesNeeded && repo.jobMarker(coursesKey) != marker) {
                        val synced = repo.syncSchoolCourses(retryKey = "courses:$marker", showErrors = false)
                        if (synced && repo.preferences.activeAccount == preferences.activeAccount) {
                            repo.markJob(coursesKey, marker)
                        }
                    }
                    // Recovers the learning value captured in the tag, so a learning switch during
                    // the course sync cancels the learning refresh.
                    val learningActive = tag.substringAfterLast(':')
                    if (learningConfigured &&
                        repo.preferences.activeAccount == preferences.activeAccount &&
                        repo.learning.active == learningActive &&
                        repo.jobMarker(learningKey) != marker
                    ) {
                        val refreshed = repo.learning.refresh()
                        if (refreshed && repo.preferences.activeAccount == preferences.activeAccount &&
                            repo.learning.active == learningActive
                        ) {
                            repo.markJob(learningKey, marker)
                        }
                    }
                    // This path never writes the job key, so a later run without the custom home
                    // still performs the full job.
                    continue
                }
                // The attempt time is written before the job runs, whatever the outcome.
                repo.markJob("attempt:${job.name}:$tag", now.toString())
                val succeeded = when (job) {
                    DailyJob.ELECTRICITY -> refreshElectricity(repo, preferences, now, tag)
                    DailyJob.COURSES -> refreshCourses(repo, schoolConfigured, marker)
                    DailyJob.ACADEMIC -> refreshAcademic(repo)
                }
                // Electricity results are tied to the dorm digest rather than the account, so only
                // the other jobs require the account to be unchanged.
                if (succeeded && (job == DailyJob.ELECTRICITY || repo.preferences.activeAccount == preferences.activeAccount)) {
                    repo.markJob(key, marker)
                }
            }
            // Weather runs only in full catch-ups that have a non-blank amapKey.
            if (onlyJob == null && preferences.amapKey.isNotBlank() &&
                (!customVisible || HomeModule.WEATHER in homeModules)
            ) {
                val weatherNow = LocalDateTime.now()
                val semesterDate = parseSemesterDate(preferences)
                val todayText = weatherNow.toLocalDate().toString()
                var weatherDue = false
                var laundryDue = false
                val weatherWindow = WeatherReminders.activeWindow(repo.courses, weatherNow, semesterDate)
                // A weather reminder is pending when a reminder window is open and that slot's
                // marker is not today's date.
                if (preferences.backgroundEnabled && preferences.weatherNotifications && weatherWindow != null) {
                    val marker = WeatherReminders.marker(preferences.activeAccount, preferences.cityCode, weatherWindow.slot)
                    weatherDue = repo.jobMarker(marker) != todayText
                }
                if (preferences.backgroundEnabled && preferences.laundryNotifications &&
                    LaundryReminders.activeWindow(repo.courses, weatherNow, semesterDate) != null) {
                    laundryDue = repo.jobMarker("laundry-reminder:daily") != todayText
                }
                val weather = repo.weather
                // Weather is refetched when there is no cache, the cache is more than one hour (60
                // × 60,000 ms) old, or a reminder is pending.
                val needsWeather = (weather == null || System.currentTimeMillis() - weather.updated > 60 * 60_000L) ||
                        weatherDue || laundryDue
                if (needsWeather) refreshWeather(repo)
            }
        } finally {
            lock.unlock()
        }
    }

    /**
     * Success requires a reading stamped at or after the start of this refresh and an unchanged
     * dorm, so an older cached reading does not count.
     */
    private suspend fun refreshElectricity(
        repo: CampusRepository,
        preferences: Preferences,
        now: LocalDateTime,
        tag: String,
    ): Boolean {
        val refreshStartedAt = System.currentTimeMillis()
        repo.refresh(syncWeather = false, syncSchool = false)
        val currentElectricity = repo.electricity
        val succeeded = currentElectricity != null &&
                currentElectricity.updated >= refreshStartedAt &&
                repo.preferences.dorm == preferences.dorm
        if (succeeded && preferences.electricityNotifications) {
            val balance = repo.electricity?.balance
            // The key includes the tag and the date, so each dorm gets at most one low-balance
            // alert per day. For example, a balance of 9.5 sends one, and 10.0 does not.
            val marker = "low:$tag:${now.toLocalDate()}"
            if (balance != null && balance < 10.0 && repo.jobMarker(marker) == null) {
                CampusNotifications.send(
                    context = repo.context,
                    channel = "electricity",
                    title = "寝室电费不足",
                    text = "余额低于10元，请及时通过学校渠道充值",
                    id = 102,
                )
                // Written after the send call whatever it returns, so each dorm gets at most one
                // attempt per day.
                repo.markJob(marker, "sent")
            }
        }
        return succeeded
    }

    /**
     * Each part counts as successful when it does not apply. The learning refresh runs even when
     * the school sync fails, but the job succeeds only if both succeed.
     */
    private suspend fun refreshCourses(
        repo: CampusRepository,
        schoolConfigured: Boolean,
        marker: String,
    ): Boolean {
        val schoolOk = !schoolConfigured ||
                repo.syncSchoolCourses(retryKey = "courses:$marker", showErrors = false)
        val learningOk = repo.learning.account == null || !repo.learningLoginAvailable ||
                repo.learning.refresh()
        return schoolOk && learningOk
    }

    /**
     * Both syncs always run, and the job is marked only if both return true.
     */
    private suspend fun refreshAcademic(repo: CampusRepository): Boolean {
        val grades = repo.syncAcademic("grades", showErrors = false)
        val exam = repo.syncAcademic("exam", repo.activeTerm, showErrors = false)
        return grades && exam
    }

    /**
     * Returns null unless the semester is confirmed and parses as an ISO date, because parse
     * failures are absorbed.
     */
    private fun parseSemesterDate(preferences: Preferences): java.time.LocalDate? =
        preferences.semester.takeIf { preferences.semesterConfirmed }
            ?.let { runCatching { java.time.LocalDate.parse(it) }.getOrNull() }

    suspend fun refreshWeather(repo: CampusRepository) {
        weatherLock.withLock {
            val beforeFetch = repo.preferences
            if (beforeFetch.amapKey.isBlank()) return
            val refreshStartedAt = System.currentTimeMillis()
            // The fetch counts only if the weather timestamp is at or after the start time and no
            // error text is set.
            repo.refresh(syncSchool = false, syncElectric = false, showErrors = false)
            val weather = repo.weather
            if (weather == null || weather.updated < refreshStartedAt || repo.weatherError.isNotBlank()) return
            // 拉取成功后先处理洗衣提醒，不受天气通知开关影响
            sendLaundry(repo, beforeFetch, weather)
            // Checked after the laundry step, because weather reminders also need the weather
            // notification switch and unchanged settings.
            if (!isWeatherStillCurrent(repo, beforeFetch, weather)) return
            val now = LocalDateTime.now()
            val semester = parseSemesterDate(beforeFetch)
            val window = WeatherReminders.activeWindow(repo.courses, now, semester) ?: return
            val today = now.toLocalDate().toString()
            val slotMarker = WeatherReminders.marker(beforeFetch.activeAccount, beforeFetch.cityCode, window.slot)
            // At most one weather reminder per slot per day for each account and city.
            if (repo.jobMarker(slotMarker) == today) return
            val forecast = WeatherReminders.currentForecast(weather, now) ?: return
            val tempMarker = "weather-temperature:${beforeFetch.activeAccount}:${beforeFetch.cityCode}"
            // The temperature message is tried only in the morning slot, once a day. It compares
            // yesterday's history entry with the current forecast.
            val temperatureChanged = if (window.slot == WeatherReminderSlot.MORNING &&
                repo.jobMarker(tempMarker) != today
            ) {
                WeatherReminders.temperatureMessage(
                    weather.history.firstOrNull { it.date == now.toLocalDate().minusDays(1).toString() },
                    forecast,
                )
            } else null
            val todayLessons = semester?.let { SchoolClock.today(repo.courses, now.toLocalDate(), it) }.orEmpty()
            // Rain is mentioned only if a lesson still starts later today and the day or night
            // forecast text contains the rain character.
            val hasUpcomingClass = todayLessons.any { it.start > now.toLocalTime() }
            val rainy = hasUpcomingClass && (forecast.day.contains("雨") || forecast.night.contains("雨"))
            val sent = notifyWeather(repo, beforeFetch, weather, window, rainy, temperatureChanged)
            // Markers are written only after a notification was sent, so a failed send is retried
            // on the next run.
            if (!sent) return
            repo.markJob(slotMarker, today)
            if (temperatureChanged != null) repo.markJob(tempMarker, today)
        }
    }

    /**
     * Builds the body from the rain sentence followed by the temperature sentence, and sends
     * nothing when both are absent. Settings and the reminder window are checked again at send
     * time because the fetch may have taken a while.
     */
    private fun notifyWeather(
        repo: CampusRepository,
        preferences: Preferences,
        weather: Weather,
        window: WeatherReminderWindow,
        rainy: Boolean,
        temperatureChanged: String?,
    ): Boolean {
        val temperatureSentence = temperatureChanged
        val body = listOfNotNull(
            "今天预报有雨，出门记得带伞。".takeIf { rainy },
            temperatureSentence,
        ).joinToString("")
        if (body.isBlank() || !isWeatherStillCurrent(repo, preferences, weather)) return false
        if (!window.contains(LocalDateTime.now())) return false
        val title = when {
            rainy && temperatureSentence != null -> "今日天气提醒"
            rainy -> "出门记得带伞"
            else -> "今日温差提醒"
        }
        return CampusNotifications.send(repo.context, "weather", title, body, 103)
    }

    /**
     * The identity check (===) requires the same Weather instance, so a newer fetch that replaced
     * it stops notifications based on the older one.
     */
    private fun isWeatherStillCurrent(
        repository: CampusRepository,
        preferences: Preferences,
        weather: Weather,
    ): Boolean {
        val current = repository.preferences
        return current.backgroundEnabled &&
                current.weatherNotifications &&
                current.activeAccount == preferences.activeAccount &&
                current.cityCode == preferences.cityCode &&
                current.amapKey == preferences.amapKey &&
                current.amapKey.isNotBlank() &&
                current.semester == preferences.semester &&
                current.semesterConfirmed == preferences.semesterConfirmed &&
                repository.weather === weather
    }

    /**
     * Reuses cached weather only if it is between zero and five minutes old and has no error.
     * Otherwise it runs the full refreshWeather, which also handles weather reminders.
     */
    suspend fun refreshLaundry(repo: CampusRepository) {
        val preferences = repo.preferences
        if (!preferences.backgroundEnabled || !preferences.laundryNotifications ||
            preferences.amapKey.isBlank()
        ) return
        if (repo.jobMarker("laundry-reminder:daily") == LocalDate.now().toString()) return
        val cached = repo.weather
        if (cached != null && System.currentTimeMillis() - cached.updated in 0L..5 * 60_000L &&
            repo.weatherError.isBlank()
        ) {
            weatherLock.withLock { sendLaundry(repo, preferences, cached) }
            return
        }
        refreshWeather(repo)
    }

    /**
     * Unlike the weather reminder, this check ignores the weather notification switch. Instead it
     * needs laundry notifications and a confirmed semester.
     */
    private suspend fun sendLaundry(
        repo: CampusRepository,
        original: Preferences,
        weather: Weather,
    ) {
        val preferences = repo.preferences
        if (!preferences.backgroundEnabled || !preferences.laundryNotifications ||
            preferences.activeAccount != original.activeAccount ||
            preferences.cityCode != original.cityCode ||
            preferences.amapKey != original.amapKey ||
            preferences.amapKey.isBlank() ||
            preferences.semester != original.semester ||
            !preferences.semesterConfirmed ||
            repo.weather !== weather
        ) return
        val now = LocalDateTime.now()
        val date = parseSemesterDate(preferences) ?: return
        if (LaundryReminders.activeWindow(repo.courses, now, date) == null ||
            !LaundryReminders.suitable(weather, now)
        ) return
        val marker = "laundry-reminder:daily"
        // Both callers hold weatherLock here, so this re-check cannot race another sender.
        if (repo.jobMarker(marker) == now.toLocalDate().toString()) return
        val sent = CampusNotifications.send(
            repo.context, "weather", "洗衣提醒",
            "今天天气不错，但是接下来两天都要下雨，要不现在去洗个衣服？", 108,
        )
        // The date is recorded only when the send reports success.
        if (sent) repo.markJob(marker, now.toLocalDate().toString())
    }
}
