package cn.lorreza.lightxgbeta

import android.content.ComponentName
import android.content.pm.PackageManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.lorreza.lightxgbeta.data.CampusApiException
import cn.lorreza.lightxgbeta.data.LightXGApplication
import cn.lorreza.lightxgbeta.data.WeatherApi
import cn.lorreza.lightxgbeta.domain.Course
import cn.lorreza.lightxgbeta.domain.Forecast
import cn.lorreza.lightxgbeta.domain.LaundryReminders
import cn.lorreza.lightxgbeta.domain.WeatherReminderSlot
import cn.lorreza.lightxgbeta.domain.WeatherReminders
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(sdk = [35])
class WeatherTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    private fun waitFor(text: String, timeout: Long = 10_000) =
        compose.waitUntil(timeout) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun tap(text: String) {
        waitFor(text)
        compose.onAllNodesWithText(text)[0].performScrollTo().performClick()
    }

    private val repository get() = (compose.activity.application as LightXGApplication).repository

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
