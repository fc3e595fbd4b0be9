package cn.lorreza.lightxgbeta

import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import cn.lorreza.lightxgbeta.launcher.ElectricityWidgetPinnedReceiver
import cn.lorreza.lightxgbeta.launcher.ElectricityWidgetProvider
import cn.lorreza.lightxgbeta.launcher.WidgetPinning
import org.junit.After
import org.robolectric.shadows.ShadowToast
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.lorreza.lightxgbeta.background.CampusJobs
import cn.lorreza.lightxgbeta.data.CampusApiException
import cn.lorreza.lightxgbeta.data.ElectricityApi
import cn.lorreza.lightxgbeta.data.LightXGApplication
import cn.lorreza.lightxgbeta.domain.DailyJob
import cn.lorreza.lightxgbeta.domain.Dorm
import java.security.MessageDigest
import java.time.YearMonth
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(sdk = [35])
class ElectricityTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @After fun reset() = TestHost.resetData()

    private fun waitFor(text: String, timeout: Long = 10_000) =
        compose.waitUntil(timeout) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun tap(text: String) {
        waitFor(text)
        compose.onAllNodesWithText(text)[0].performScrollTo().performClick()
    }

    @Test
    fun errcode10RepliesAreToleratedAndOtherErrcodesFail() {
        // Room 100303 has no readings: this month's bill answers errcode 10 "暂无当月信息".
        val empty = ElectricityApi.query(Dorm("100303", "303"))
        assertEquals(20.0, empty.balance)
        assertNull(empty.monthKwh)
        // The current month's bill detail answers errcode 10 "月账单未出，请返回".
        assertNull(ElectricityApi.billDetail(mapOf("customerid" to "100301", "date" to YearMonth.now().toString(), "type" to "1")))
        // An unknown customer id answers errcode 1.
        assertThrows(CampusApiException::class.java) { ElectricityApi.query(Dorm("999999", "none")) }
    }
}
