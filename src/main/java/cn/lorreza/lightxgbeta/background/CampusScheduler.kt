/*
 * Works out the next wake-up time for each background task and registers it as a broadcast alarm
 * aimed at CampusAlarmReceiver. schedule first cancels every alarm it could have set before. Then,
 * depending on preferences, it searches forward day by day for the earliest future time for each
 * daily job, the class reminder, the laundry reminder and each weather slot. Each time it finds
 * goes to arrange, which sets an exact or inexact alarm that may fire while the device is idle.
 */
package cn.lorreza.lightxgbeta.background

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import cn.lorreza.lightxgbeta.data.CampusRepository
import cn.lorreza.lightxgbeta.domain.DailyJob
import cn.lorreza.lightxgbeta.domain.LaundryReminders
import cn.lorreza.lightxgbeta.domain.SchoolClock
import cn.lorreza.lightxgbeta.domain.UpdateClock
import cn.lorreza.lightxgbeta.domain.WeatherReminderSlot
import cn.lorreza.lightxgbeta.domain.WeatherReminders

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId

object CampusScheduler {
    /**
     * Exact alarms only need a runtime check from API 31, where canScheduleExactAlarms was added,
     * so earlier versions always report true.
     */
    fun canExact(context: Context): Boolean =
        Build.VERSION.SDK_INT < 31 || context.getSystemService(AlarmManager::class.java).canScheduleExactAlarms()

    /**
     * The same request code and action produce a PendingIntent that matches an earlier one, which
     * is what lets cancel remove a previously set alarm.
     */
    private fun pending(context: Context, code: Int, action: String): PendingIntent =
        PendingIntent.getBroadcast(
            context, code, Intent(context, CampusAlarmReceiver::class.java).setAction(action),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

    fun schedule(context: Context, repo: CampusRepository) {
        LearningReminders.schedule(context, repo)
        val manager = context.getSystemService(AlarmManager::class.java)
        // Request codes: 1 legacy daily, 2 lesson, 10+ daily jobs, 20+ weather slots, 30 laundry
        manager.cancel(pending(context, 1, "daily"))
        val lesson = pending(context, 2, "lesson")
        manager.cancel(lesson)
        // Codes are offset by enum ordinal: a job with ordinal 2 uses code 12, so reordering
        // DailyJob entries changes which code each job uses.
        DailyJob.entries.forEach { manager.cancel(pending(context, 10 + it.ordinal, "daily:${it.name}")) }
        // Clears codes 20 and 21, the codes that 20 + slot.ordinal gives below for the first two
        // weather slots.
        repeat(2) { manager.cancel(pending(context, 20 + it, "weather:$it")) }
        manager.cancel(pending(context, 30, "laundry"))
        val now = LocalDateTime.now()
        val preferences = repo.preferences
        // An account counts only if it is the active one and can sync.
        val validServiceAccount = preferences.accounts.any {
            it.id == preferences.activeAccount && it.canSync
        }
        if (preferences.backgroundEnabled) {
            DailyJob.entries.forEach { job ->
                val available = when (job) {
                    DailyJob.ELECTRICITY -> preferences.dorm != null
                    DailyJob.COURSES -> validServiceAccount ||
                        (repo.learningLoginAvailable && repo.learning.account != null)
                    else -> validServiceAccount
                }
                if (!available) return@forEach
                // Builds the planned time for every eligible date from today through 366 days
                // ahead; first throws if none of them falls after now.
                val next = (0..366L)
                    .map { now.toLocalDate().plusDays(it) }
                    .filter { UpdateClock.eligible(job, it) }
                    .map { UpdateClock.planned(job, it, preferences.installation) }
                    .first { it > now }
                arrange(context, manager, next, pending(context, 10 + job.ordinal, "daily:${job.name}"))
            }
        }
        // The semester start is used only once confirmed and parseable as an ISO date. Otherwise
        // it is null, which disables class reminders, but it is still passed to the laundry and
        // weather lookups.
        val semester = if (preferences.semesterConfirmed) {
            runCatching { LocalDate.parse(preferences.semester) }.getOrNull()
        } else {
            null
        }
        if (preferences.classNotifications && semester != null) {
            // The lazy scan stops at the first reminder after now. Example: an 08:00 class with 15
            // reminder minutes gives 07:45; at 07:50 the scan moves on to the next class.
            val next = (0..420L).asSequence().flatMap { offset ->
                val date = now.toLocalDate().plusDays(offset)
                SchoolClock.today(repo.courses, date, semester).asSequence().map {
                    date.atTime(it.start).minusMinutes(preferences.classReminderMinutes.toLong())
                }
            }.firstOrNull { it > now }
            if (next != null) arrange(context, manager, next, lesson)
        }
        // Laundry and weather alarms need background work enabled and a non-blank amapKey, unlike
        // class reminders.
        if (preferences.backgroundEnabled && preferences.laundryNotifications &&
            preferences.amapKey.isNotBlank()
        ) {
            val next = (0..420L).asSequence().flatMap { offset ->
                val date = now.toLocalDate().plusDays(offset)
                LaundryReminders.windows(repo.courses, date, semester).asSequence()
            }.firstOrNull { it > now }
            if (next != null) arrange(context, manager, next, pending(context, 30, "laundry"))
        }
        if (preferences.backgroundEnabled && preferences.weatherNotifications &&
            preferences.amapKey.isNotBlank()
        ) {
            // Each slot gets its own alarm, found by keeping only that slot's windows.
            WeatherReminderSlot.entries.forEach { slot ->
                val next = (0..420L).asSequence().flatMap { offset ->
                    val date = now.toLocalDate().plusDays(offset)
                    WeatherReminders.windows(repo.courses, date, semester).asSequence()
                        .filter { it.slot == slot }
                        .map { it.at }
                }.firstOrNull { it > now }
                if (next != null) arrange(
                    context, manager, next,
                    pending(context, 20 + slot.ordinal, "weather:${slot.ordinal}")
                )
            }
        }
    }

    private fun arrange(
        context: Context,
        manager: AlarmManager,
        time: LocalDateTime,
        intent: PendingIntent
    ) {
        // The local time becomes epoch millis in the device's current default zone.
        val millis = time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        try {
            // If exact alarms are not allowed, or the call throws SecurityException, the same time
            // is set as an inexact alarm instead.
            if (canExact(context)) manager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP, millis, intent
            ) else manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, millis, intent)
        } catch (_: SecurityException) {
            manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, millis, intent)
        }
    }
}
