/*
 * Exercises scheduling and running of background work against Robolectric shadows of AlarmManager
 * and NotificationManager. actions turns every scheduled alarm into a map from its PendingIntent
 * action to its trigger time, so each test can look up the exact alarm for a job key. set waits
 * for the repository to finish loading before it applies a transform, so the change lands on
 * loaded preferences and is not overwritten by the load; run does the same for arbitrary suspend
 * blocks. Expected times are built with UpdateClock and the course start times, then converted to
 * epoch millis in the system zone.
 */
package cn.lorreza.lightxgbeta.background

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.lorreza.lightxgbeta.TestHost.pump
import cn.lorreza.lightxgbeta.data.LightXGApplication
import cn.lorreza.lightxgbeta.domain.Course
import cn.lorreza.lightxgbeta.domain.DailyJob
import cn.lorreza.lightxgbeta.domain.Dorm
import cn.lorreza.lightxgbeta.domain.Preferences
import cn.lorreza.lightxgbeta.domain.UpdateClock
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(sdk = [35])
class BackgroundJobsTest {
    /**
     * The application under test; repo, alarms and notifications all hang off this one instance.
     */
    private val app = ApplicationProvider.getApplicationContext<LightXGApplication>()
    private val repo = app.repository
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * also, rather than let, returns the Job itself once pump has seen it complete.
     */
    private fun run(block: suspend () -> Unit) = repo.scope.launch { block() }.also { job -> pump { job.isCompleted } }

    private fun set(transform: (Preferences) -> Preferences) {
        // Updating before the load finishes could have the loaded preferences replace the
        // transformed ones.
        pump { repo.loaded }
        val job: Job = repo.update(transform)
        pump { job.isCompleted }
    }

    /**
     * associate keeps the last alarm for a repeated action, so one alarm per key is assumed.
     */
    private fun actions() = alarms.scheduledAlarms.associate { shadowOf(it.operation).savedIntent.action to it.triggerAtMs }

    /**
     * Converts a wall-clock time in the JVM default zone to epoch millis, the unit the shadow
     * reports for scheduled alarms.
     */
    private fun millis(time: LocalDateTime) = time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    @Test
    fun dailyJobIsScheduledAtItsNextTimeAndTheMasterSwitchCancelsIt() {
        set { it.copy(dorm = Dorm("100301", "xs-1-301")) }
        // setBackgroundEnabled hands back a Job, which is pumped to completion before the refresh
        // reads the switch.
        repo.setBackgroundEnabled(true).let { job -> pump { job.isCompleted } }
        // refresh(app) is what (re)schedules alarms from the current preferences.
        run { repo.refresh(app) }
        val now = LocalDateTime.now()
        val id = repo.preferences.installation
        // Takes today's planned slot if it is still ahead, otherwise tomorrow's: for example, if
        // today's slot has already passed by an hour, day 0 fails the filter and day 1 is used.
        val expected = (0..1L).map { UpdateClock.planned(DailyJob.ELECTRICITY, now.toLocalDate().plusDays(it), id) }.first { it > now }
        assertEquals(millis(expected), actions()["daily:ELECTRICITY"])
        repo.setBackgroundEnabled(false).let { job -> pump { job.isCompleted } }
        run { repo.refresh(app) }
        // After the master switch goes off, no daily, weather or laundry alarm may remain, while
        // other keys such as lesson are not checked here.
        assertTrue(actions().keys.none { it.startsWith("daily:") || it.startsWith("weather:") || it == "laundry" })
    }

    @Test
    fun lessonReminderFiresTheChosenMinutesBeforeTheNextClass() {
        val tomorrow = LocalDate.now().plusDays(1)
        // The semester starts on this week's Monday and is confirmed, which the lesson reminder
        // needs in order to place tomorrow's class in a teaching week.
        set {
            it.copy(
                semester = LocalDate.now().with(DayOfWeek.MONDAY).toString(), semesterConfirmed = true,
                classNotifications = true, classReminderMinutes = 25,
            )
        }
        // Periods 3 to 4 tomorrow; course.start is the time the reminder is counted back from.
        val course = Course(name = "高等数学", room = "A101", weekday = tomorrow.dayOfWeek.value, firstPeriod = 3, lastPeriod = 4)
        repo.editCourses(listOf(course)).let { job -> pump { job.isCompleted } }
        run { repo.refresh(app) }
        // The reminder alarm must sit exactly 25 minutes before that start, under the lesson
        // action.
        assertEquals(millis(tomorrow.atTime(course.start).minusMinutes(25)), actions()["lesson"])
    }

    @Test
    fun dailyAlarmStartsTheUpdateServiceWhichRunsTheElectricityJob() {
        set { it.copy(dorm = Dorm("100302", "xs-1-302"), backgroundEnabled = true, electricityNotifications = true) }
        // An explicit broadcast to the receiver with the daily electricity action, the same action
        // the scheduler gives that alarm.
        app.sendBroadcast(Intent(app, CampusAlarmReceiver::class.java).setAction("daily:${DailyJob.ELECTRICITY.name}"))
        var started: Intent? = null
        // nextStartedService removes the intent from the shadow's queue as it reads it, so it is
        // kept in started on the first non-null result.
        pump { shadowOf(app).nextStartedService?.also { started = it } != null }
        assertEquals(CampusUpdateService::class.java.name, started!!.component!!.className)
        // The trigger extra carries the alarm's action through to the service.
        assertEquals("daily:ELECTRICITY", started!!.getStringExtra("trigger"))
        // The daily run only takes a due slot: move the installation back so yesterday's run is due.
        set { it.copy(installedAt = System.currentTimeMillis() - 3 * 86_400_000L) }
        // The service is built from the very intent the receiver started, and onStartCommand is
        // run once.
        val service = Robolectric.buildService(CampusUpdateService::class.java, started).create().startCommand(0, 1).get()
        // The service must go foreground under notification id 100 before it does its work.
        assertEquals(100, shadowOf(service).lastForegroundNotificationId)
        // Waits until the service stops itself, which marks the job as done.
        pump { shadowOf(service).isStoppedBySelf }
        // The result notification is posted as id 102 on the electricity channel.
        assertEquals("electricity", notifications.getNotification(102).channelId)
        // The balance comes from the data served for dorm 100302 and must be stored in the
        // repository as well.
        assertEquals(7.80, repo.electricity!!.balance!!, 0.001)
    }

    @Test
    fun loginExpiredNotificationOpensAccountSettings() {
        set { it.copy(activeAccount = "acc-1", loginNotifications = true) }
        // notifySchoolLoginRequired posts the notice for this account only when loginNotifications
        // is on.
        run { repo.notifySchoolLoginRequired("acc-1") }
        val notification = notifications.getNotification(106)
        assertEquals("account", notification.channelId)
        // The PendingIntent's saved intent is what a tap would start, and its extras tell the app
        // which page and account to open.
        val opener = shadowOf(notification.contentIntent).savedIntent
        assertEquals("settings:accounts", opener.getStringExtra("open_page"))
        assertEquals("acc-1", opener.getStringExtra("account_id"))
    }

    /**
     * A foreground catch-up runs only when the last foreground refresh marker is more than thirty
     * minutes old; a run rewrites the marker with its own time.
     */
    @Test
    fun foregroundCatchUpWaitsThirtyMinutes() {
        pump { repo.loaded }
        // 29 minutes ago, one minute short of the threshold.
        val recent = System.currentTimeMillis() - 29 * 60_000L
        run { repo.markJob("foreground-refresh", recent.toString()) }
        run { CampusJobs.catchUp(repo, foreground = true) }
        var marker: String? = null
        // jobMarker is a suspend call, so it is read inside run and copied out through the
        // captured var.
        run { marker = repo.jobMarker("foreground-refresh") }
        // The marker is unchanged, which shows the catch-up skipped the refresh.
        assertEquals(recent.toString(), marker)
        val old = System.currentTimeMillis() - 31 * 60_000L
        run { repo.markJob("foreground-refresh", old.toString()) }
        run { CampusJobs.catchUp(repo, foreground = true) }
        run { marker = repo.jobMarker("foreground-refresh") }
        // Being later than old plus thirty minutes means the marker was rewritten, and with a time
        // at most a minute old.
        assertTrue(marker!!.toLong() > old + 30 * 60_000L)
    }
}
