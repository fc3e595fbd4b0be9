/*
 * Tests electricity rules below the UI. It checks that ElectricityApi tolerates errcode 10 replies
 * and throws CampusApiException on others, and that the daily electricity job posts its
 * low-balance notice once per day. run launches a block on the repository scope and pumps until
 * the job completes. set waits for the repository to load, then pumps until the preferences update
 * has finished.
 */
package cn.lorreza.lightxgbeta

import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.lorreza.lightxgbeta.TestHost.pump
import cn.lorreza.lightxgbeta.background.CampusJobs
import cn.lorreza.lightxgbeta.data.CampusApiException
import cn.lorreza.lightxgbeta.data.ElectricityApi
import cn.lorreza.lightxgbeta.data.LightXGApplication
import cn.lorreza.lightxgbeta.domain.DailyJob
import cn.lorreza.lightxgbeta.domain.Dorm
import cn.lorreza.lightxgbeta.domain.Preferences
import java.security.MessageDigest
import java.time.YearMonth
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(sdk = [35])
class ElectricityRulesTest {
    private val app = ApplicationProvider.getApplicationContext<LightXGApplication>()
    private val repo = app.repository
    private val manager = app.getSystemService(NotificationManager::class.java)

    @After fun reset() = TestHost.resetData()

    /**
     * Pumping until the launched job completes ensures every later assertion sees the block's
     * results.
     */
    private fun run(block: suspend () -> Unit) = repo.scope.launch { block() }.also { job -> pump { job.isCompleted } }

    private fun set(transform: (Preferences) -> Preferences) {
        pump { repo.loaded }
        repo.update(transform).let { job -> pump { job.isCompleted } }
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

    @Test
    fun lowBalanceNoticeIsPostedOnceADay() {
        val dorm = Dorm("100302", "1号楼-302")
        // The dorm is chosen and electricity notifications are enabled before the daily job runs.
        set { it.copy(dorm = dorm, electricityNotifications = true, installedAt = System.currentTimeMillis() - 3 * 86_400_000L) }
        run { CampusJobs.catchUp(repo, DailyJob.ELECTRICITY) }
        // The first catch-up posts the notification under id 102.
        assertNotNull(shadowOf(manager).getNotification(102))
        manager.cancelAll()
        // A second run of the daily job on the same day (its done-marker cleared) fetches a still lower balance.
        TestHost.setData("electricity", TestHost.data("electricity").replace("7.8", "6.5"))
        // The marker key is built from the lowercase hex SHA-256 of the dorm's customer id, two
        // hex digits per byte, after "job:ELECTRICITY:".
        val tag = MessageDigest.getInstance("SHA-256").digest(dorm.customerId.toByteArray()).joinToString("") { "%02x".format(it) }
        run {
            repo.markJob("job:ELECTRICITY:$tag", "")
            CampusJobs.catchUp(repo, DailyJob.ELECTRICITY)
        }
        // The second run did fetch the new balance of 6.5, yet no notification became active after
        // cancelAll, so the notice was not posted again that day.
        assertEquals(6.5, repo.electricity!!.balance!!, 0.001)
        assertEquals(0, shadowOf(manager).activeNotifications.size)
    }
}
