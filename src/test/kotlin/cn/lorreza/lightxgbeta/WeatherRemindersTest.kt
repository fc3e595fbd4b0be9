package cn.lorreza.lightxgbeta

import android.app.NotificationManager
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.lorreza.lightxgbeta.background.CampusUpdateService
import cn.lorreza.lightxgbeta.data.CampusApiException
import cn.lorreza.lightxgbeta.data.LightXGApplication
import cn.lorreza.lightxgbeta.data.WeatherApi
import cn.lorreza.lightxgbeta.domain.Course
import cn.lorreza.lightxgbeta.domain.Forecast
import cn.lorreza.lightxgbeta.domain.LaundryReminders
import cn.lorreza.lightxgbeta.domain.Preferences
import cn.lorreza.lightxgbeta.domain.Weather
import cn.lorreza.lightxgbeta.domain.WeatherReminderSlot
import cn.lorreza.lightxgbeta.domain.WeatherReminders
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters
import java.util.TimeZone
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(sdk = [35])
class WeatherRemindersTest {
    private val app = ApplicationProvider.getApplicationContext<LightXGApplication>()
    private val repo = app.repository
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val zone: TimeZone = TimeZone.getDefault()

    @After fun reset() {
        TimeZone.setDefault(zone)
        TestHost.resetData()
    }

    private fun run(block: suspend () -> Unit) = repo.scope.launch { block() }.also { job -> TestHost.pump { job.isCompleted } }

    /** Today's semester (this week counts as its first) with [course] on today's weekday, and [transform]'s switches. */
    private fun today(course: Course, transform: (Preferences) -> Preferences) {
        TestHost.pump { repo.loaded }
        val monday = LocalDate.now().with(DayOfWeek.MONDAY).toString()
        run {
            repo.update { transform(it.copy(amapKey = "amap-stub-key-0001", backgroundEnabled = true, semester = monday, semesterConfirmed = true)) }.join()
            repo.editCourses(listOf(course.copy(weekday = LocalDate.now().dayOfWeek.value))).join()
        }
    }

    /** Runs the update service as the alarm receiver starts it, until it has stopped itself. */
    private fun alarm(trigger: String) {
        val intent = Intent(app, CampusUpdateService::class.java).putExtra("trigger", trigger)
        val service = Robolectric.buildService(CampusUpdateService::class.java, intent).create().startCommand(0, 1).get()
        TestHost.pump { shadowOf(service).isStoppedBySelf }
    }

    @Test
    fun weatherAlarmInTheMorningSlotPostsTheRainReminderBeforeAnAfternoonClass() {
        // 11:00 lies in the default morning slot 10:30-12:00; the class of periods 6-7 (13:30) is still ahead.
        WeatherHost.clockAt(LocalTime.of(11, 0))
        WeatherHost.rainOnly()
        today(Course(name = "物理", firstPeriod = 6, lastPeriod = 7)) { it.copy(weatherNotifications = true) }
        alarm("weather:0")
        val notice = notifications.getNotification(103)
        assertEquals("weather", notice.channelId)
        assertEquals("出门记得带伞", notice.extras.getString("android.title"))
        assertEquals("今天预报有雨，出门记得带伞。", notice.extras.getCharSequence("android.text").toString())
    }

    @Test
    fun laundryAlarmPostsTheLaundryReminderOnAFineDayBeforeTwoRainyOnes() {
        // 10:35 lies in the laundry slot of periods 3-5 (10:30, a quarter of an hour), free of the class of periods 1-2.
        WeatherHost.clockAt(LocalTime.of(10, 35))
        today(Course(name = "英语", firstPeriod = 1, lastPeriod = 2)) { it.copy(laundryNotifications = true) }
        val now = LocalDateTime.now()
        val report = now.minusHours(1).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
        val days = listOf("晴", "小雨", "中雨").mapIndexed { i, kind -> Forecast(now.toLocalDate().plusDays(i.toLong()).toString(), kind, kind, "12", "5") }
        // Weather fetched a minute ago is reused by the laundry job.
        repo.weather = Weather("临安区", "10", "晴", "70", "东风 2级", report, days, System.currentTimeMillis() - 60_000, report)
        alarm("laundry")
        assertEquals(LaundryReminders.MESSAGE, notifications.getNotification(108).extras.getCharSequence("android.text").toString())
    }

    @Test
    fun wrongKeyOrCityShowsTheServicesError() {
        val badKey = assertThrows(CampusApiException::class.java) { WeatherApi.query("amap-wrong-key", "330112") }
        assertEquals("天气查询失败，请检查 Key 和城市编码（10001）", badKey.message)
        val badCity = assertThrows(CampusApiException::class.java) { WeatherApi.query("amap-stub-key-0001", "999999") }
        assertEquals("天气查询失败，请检查 Key 和城市编码（20000）", badCity.message)
    }

    @Test
    fun reminderSlotsFollowTheDaysCourses() {
        val semester = LocalDate.of(2026, 9, 7)
        val monday = semester.plusWeeks(2).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        // Without a semester only the default morning slot 10:30-12:00 reminds.
        val default = WeatherReminders.windows(emptyList(), monday, null).single()
        assertEquals(WeatherReminderSlot.MORNING, default.slot)
        assertEquals(monday.atTime(10, 30), default.at)
        // A class of periods 6-7 (from 13:30) opens an afternoon slot 30 min before it and blocks the laundry slot of
        // periods 6-7, leaving 10:30 and 15:30.
        val afternoon = Course(name = "物理", weekday = 1, firstPeriod = 6, lastPeriod = 7)
        assertEquals(
            listOf(WeatherReminderSlot.MORNING to monday.atTime(10, 30), WeatherReminderSlot.AFTERNOON to monday.atTime(13, 0)),
            WeatherReminders.windows(listOf(afternoon), monday, semester).map { it.slot to it.at },
        )
        assertEquals(listOf(monday.atTime(10, 30), monday.atTime(15, 30)), LaundryReminders.windows(listOf(afternoon), monday, semester))
    }

    @Test
    fun temperatureDropOfFiveDegreesCountsAndASmallerOneDoesNot() {
        val yesterday = Forecast("2026-12-15", "晴", "晴", "12", "4")
        assertEquals(
            "预计今天最高温、最低温均较昨日预报下降6℃，注意添衣保暖。",
            WeatherReminders.temperatureMessage(yesterday, Forecast("2026-12-16", "阴", "小雨", "6", "-2")),
        )
        assertNull(WeatherReminders.temperatureMessage(yesterday, Forecast("2026-12-16", "阴", "小雨", "8", "0")))
    }
}

/** The clock and the weather of the stub host for the weather tests. */
internal object WeatherHost {
    /** Moves the default time zone, which the app and the stub services share, so that the local clock reads [time] now. */
    fun clockAt(time: LocalTime) {
        val minutes = Math.floorMod(ChronoUnit.MINUTES.between(LocalTime.now(ZoneOffset.UTC), time) + 720, 1440) - 720
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds(minutes.toInt() * 60)))
    }

    /** Every city of the weather stub rains by day and by night. */
    fun rainOnly() {
        val weather = JSONObject(TestHost.data("weather"))
        val cities = weather.getJSONObject("cities")
        cities.keys().forEach { cities.getJSONObject(it).put("kinds", JSONArray().put("小雨")) }
        TestHost.setData("weather", weather.toString())
    }
}
