/*
 * Tests dorm electricity through the UI. The first test picks a room from the Now tile, then
 * checks its balance, daily usage and recent monthly bills, including a month whose bill does not
 * exist yet. The second test pins the home-screen widget from the electricity page. It checks the
 * widget's texts before and after a refresh and confirms that tapping the widget opens the page.
 * run launches a block on the repository scope and pumps until it completes, so the widget is
 * checked after the refresh has finished.
 */
package cn.lorreza.lightxgbeta

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.lorreza.lightxgbeta.data.LightXGApplication
import cn.lorreza.lightxgbeta.domain.Dorm
import cn.lorreza.lightxgbeta.launcher.ElectricityWidgetPinnedReceiver
import cn.lorreza.lightxgbeta.launcher.ElectricityWidgetProvider
import cn.lorreza.lightxgbeta.launcher.WidgetPinning
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
@Config(sdk = [35])
class ElectricityTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @After fun reset() = TestHost.resetData()

    private val repo get() = (compose.activity.application as LightXGApplication).repository

    private fun run(block: suspend () -> Unit) = repo.scope.launch { block() }.let { job -> TestHost.pump { job.isCompleted } }

    @Test
    fun nowTileWalksTheDormPickerAndShowsTheRoomsBalanceAndMonthlyBills() {
        // Room 301's meter started two months ago, so the third of the last three months has no bill.
        val started = YearMonth.now().minusMonths(2)
        // The quoted meter start date in the served data is replaced with the first day of the
        // month two months back.
        TestHost.setData("electricity", TestHost.data("electricity").replace("\"2025-09-01\"", "\"${started.atDay(1)}\""))
        Onboarding.complete(compose)
        compose.tap("寝室用电")
        compose.waitFor("选择寝室")
        // The picker is walked in order: campus, building, floor, room.
        listOf("下沙校区", "生活区1号楼", "3层", "1号楼-301").forEach(compose::tap)
        compose.waitFor("今日课程")
        compose.tap("寝室用电")
        compose.waitFor("账户余额")
        // The balance is formatted with two decimals and a unit. This wait gets 20 s because it
        // depends on the fetch.
        compose.waitFor("56.30 元", 20_000)
        compose.waitFor("每日用电")
        // The service also lists today's running reading: only days up to yesterday are kept.
        assertEquals(LocalDate.now().minusDays(1).toString(), repo.electricity!!.days.last().date)
        compose.tap("查看近几个月账单")
        // The month before the meter started is listed but has no bill, which shows as 账单未出.
        compose.waitFor(started.minusMonths(1).toString(), 20_000)
        compose.waitFor("账单未出")
        val bills = repo.electricityHistory!!.months.associateBy { it.month }
        assertFalse(bills.getValue(started.minusMonths(1).toString()).available)
        val closed = bills.getValue(started.toString())
        // The meter's first month has its detail loaded, with two meters in the asserted order.
        assertTrue(closed.detailLoaded)
        assertEquals(listOf("照明插座", "空调"), closed.meters.map { it.name })
    }

    @Test
    fun widgetIsPinnedFromTheElectricityPageAndFollowsRefreshes() {
        val widgets = shadowOf(AppWidgetManager.getInstance(ApplicationProvider.getApplicationContext()))
        // Pin requests are reported as supported, so the page's one-tap button requests a pin.
        widgets.setRequestPinAppWidgetSupported(true)
        Onboarding.complete(compose)
        // Selecting the dorm directly skips the picker. The test waits until the electricity data
        // is present before opening the page.
        repo.selectDorm(Dorm("100301", "1号楼-301"))
        compose.waitUntil(20_000) { repo.electricity != null }
        compose.tap("寝室用电")
        compose.tap("一键添加桌面小组件")
        compose.tap("知道了")
        assertEquals("已请求添加，请在桌面提示中确认", ShadowToast.getTextOfLatestToast())
        // The launcher places the widget and answers with the pinned callback.
        val id = widgets.createWidget(ElectricityWidgetProvider::class.java, R.layout.widget_electricity)
        // Each call fetches the widget's current view, so it reflects the latest update.
        fun text(view: Int) = widgets.getViewFor(id).findViewById<TextView>(view).text.toString()
        assertEquals("56.30", text(R.id.widget_electricity_balance))
        assertEquals("元", text(R.id.widget_electricity_unit))
        assertTrue(text(R.id.widget_electricity_stamp).startsWith("更新于 "))
        assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById<View>(R.id.widget_electricity_chart).visibility)
        // The PINNED broadcast goes to the receiver, and idle() runs it so its toast is shown.
        compose.activity.sendBroadcast(Intent(compose.activity, ElectricityWidgetPinnedReceiver::class.java).setAction(WidgetPinning.PINNED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("已添加寝室用电小组件", ShadowToast.getTextOfLatestToast())
        // The served balance becomes 12.5. The refresh runs with weather and school sync off, and
        // the widget then shows "12.50".
        TestHost.setData("electricity", TestHost.data("electricity").replace("56.3", "12.5"))
        run { repo.refresh(syncWeather = false, syncSchool = false) }
        assertEquals("12.50", text(R.id.widget_electricity_balance))
        // A tap on the widget opens the electricity page.
        shadowOf(compose.activity.application).clearNextStartedActivities()
        widgets.getViewFor(id).findViewById<View>(R.id.widget_electricity_root).performClick()
        // The click starts an activity whose "open_page" extra is "electricity".
        assertEquals("electricity", shadowOf(compose.activity.application).nextStartedActivity.getStringExtra("open_page"))
    }
}
