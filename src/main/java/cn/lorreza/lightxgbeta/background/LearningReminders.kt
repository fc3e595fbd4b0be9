/*
 * Decides when to remind the user about open homework before its deadline, and either posts that
 * reminder or arms one alarm for the next due one. Both entry points share one mutex, filter the
 * same candidate list and aim at a time 12 hours before the deadline. A per-account, per-deadline
 * marker recorded through the repository keeps a reminder from being sent twice. Account, sync
 * context and the notification setting are checked again just before acting, so a change made
 * while the work runs drops it.
 */
package cn.lorreza.lightxgbeta.background

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import cn.lorreza.lightxgbeta.data.CampusRepository
import cn.lorreza.lightxgbeta.domain.LearningTodo
import cn.lorreza.lightxgbeta.domain.TodoCompletion
import cn.lorreza.lightxgbeta.domain.TodoKind
import cn.lorreza.lightxgbeta.domain.learningTerm

import java.security.MessageDigest
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime

import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object LearningReminders {
    private val lock = Mutex()

    /**
     * The digest covers account, id and deadline, so a moved deadline yields a new marker and a
     * new reminder.
     */
    private fun marker(account: String, row: LearningTodo) = "learning-reminder:$account|" + MessageDigest.getInstance("SHA-256")
        .digest("$account|${row.id}|${row.deadline}".toByteArray())
        .joinToString("") { "%02x".format(it) }

    // Twelve hours before the deadline; if that falls before 08:00, use 20:00 of the previous day instead.
    private fun planned(row: LearningTodo): ZonedDateTime {
        // Example: a 10:00 deadline gives 22:00 the day before; an 18:00 deadline gives 06:00,
        // which is before 08:00 and becomes 20:00 the day before.
        val time = Instant.ofEpochMilli(row.deadline!!).atZone(ZoneId.systemDefault()).minusHours(12)
        return if (time.toLocalTime() < LocalTime.of(8, 0)) time.toLocalDate()
            .minusDays(1).atTime(20, 0).atZone(time.zone) else time
    }

    /**
     * Returns an empty list when learning login is unavailable, no account is set or homework
     * notifications are off.
     */
    private fun candidates(repo: CampusRepository, now: Long) =
        if (!repo.learningLoginAvailable || repo.learning.account == null || !repo.preferences.homeworkNotifications) emptyList() else {
            val term = learningTerm(repo.preferences, repo.courses)
            repo.learning.items.filter {
                it.kind == TodoKind.WORK && it.completion == TodoCompletion.OPEN &&
                    it.deadline != null && it.deadline > now && !it.expired(now) && term.history(it) == false
            }
        }

    suspend fun catchUp(repo: CampusRepository) {
        lock.withLock {
            if (repo.learning.account == null) return
            val now = System.currentTimeMillis()
            val active = repo.learning.active
            val context = repo.learningAccess.context
            // Nothing is posted before 08:00.
            if (Instant.ofEpochMilli(now).atZone(ZoneId.systemDefault()).hour < 8) return
            candidates(repo, now).forEach { row ->
                if (planned(row).toInstant().toEpochMilli() > now) return@forEach
                val mark = marker(active, row)
                if (repo.jobMarker(mark) != null) return@forEach
                // The captured state must still match and the row must still be a candidate with
                // the same deadline.
                if (context != repo.learningAccess.context || active != repo.learning.active ||
                    !repo.preferences.homeworkNotifications ||
                    candidates(repo, System.currentTimeMillis()).none { it.id == row.id && it.deadline == row.deadline }
                ) return@forEach
                val sent = CampusNotifications.send(
                    repo.context,
                    "homework",
                    "有即将到期的作业",
                    "${row.title}\n${row.courseName}",
                    mark.hashCode(),
                )
                // The marker is stored only when the send succeeded, so a failed send is tried
                // again on the next call.
                if (sent) repo.markJob(mark, "sent")
            }
        }
    }

    fun schedule(context: Context, repo: CampusRepository) {
        repo.scope.launch {
            lock.withLock {
                val alarms = context.getSystemService(AlarmManager::class.java)
                // The fixed request code with FLAG_UPDATE_CURRENT makes each call reuse one
                // PendingIntent, so cancelling it first leaves at most one homework alarm armed.
                val intent = PendingIntent.getBroadcast(
                    context,
                    40,
                    Intent(context, CampusAlarmReceiver::class.java).setAction("homework"),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                )
                alarms.cancel(intent)
                val now = System.currentTimeMillis()
                val account = repo.learning.active
                val syncContext = repo.learningAccess.context
                // Keeps the earliest time among unsent rows.
                val fire = candidates(repo, now).mapNotNull { row ->
                    if (repo.jobMarker(marker(account, row)) != null) return@mapNotNull null
                    val target = planned(row).toInstant().toEpochMilli()
                    when {
                        target > now -> target
                        // Overdue reminders are held back until 08:00 today.
                        Instant.ofEpochMilli(now).atZone(ZoneId.systemDefault()).hour < 8 ->
                            Instant.ofEpochMilli(now).atZone(ZoneId.systemDefault()).toLocalDate().atTime(8, 0)
                                .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
                        else -> null
                    }?.takeIf { it < row.deadline!! }
                }.minOrNull()
                if (syncContext != repo.learningAccess.context || account != repo.learning.active ||
                    !repo.preferences.homeworkNotifications || fire == null
                ) return@withLock
                try {
                    // Uses an exact alarm only when CampusScheduler.canExact allows it, otherwise
                    // an inexact one.
                    if (CampusScheduler.canExact(context)) {
                        alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fire, intent)
                    } else {
                        alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fire, intent)
                    }
                } catch (_: SecurityException) {
                    // A SecurityException from the exact call falls back to the inexact alarm.
                    alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fire, intent)
                }
            }
        }
    }
}
