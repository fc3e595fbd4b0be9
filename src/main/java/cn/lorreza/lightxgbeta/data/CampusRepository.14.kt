package cn.lorreza.lightxgbeta.data

import cn.lorreza.lightxgbeta.domain.Dorm
import cn.lorreza.lightxgbeta.domain.ElectricityHistory
import cn.lorreza.lightxgbeta.domain.recentBillMonths
import cn.lorreza.lightxgbeta.update.MandatoryUpdates
import java.time.YearMonth
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class CampusRepository {

    private var electricGeneration = 0L
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val electricityHistoryLock = Mutex()
    private val electricityHistoryAttempts = ConcurrentHashMap<String, Long>()
    private val electricCommitLock = Any()

    suspend fun refreshElectricityHistory(force: Boolean): Boolean = electricityHistoryLock.withLock {
        val dorm = preferences.dorm
        val generation = electricGeneration
        var attemptKey: String? = null

        // True while the selected dorm and the electricity generation are still the ones seen at the start.
        fun current(): Boolean =
            preferences.dorm == dorm && electricGeneration == generation

        try {
            if (dorm == null) return false
            val now = System.currentTimeMillis()
            val currentMonth = YearMonth.now()
            val cached = electricityHistory
            // A cached history with a warning or pending bill details expires after five minutes, otherwise after a day.
            val cachedBroken = !cached?.warning.isNullOrBlank() ||
                cached?.months?.any { it.detailPending } == true
            // A new month changes recentBillMonths, so the cache goes stale at month rollover; a
            // negative age from a clock moved back counts as stale.
            val fresh = cached != null &&
                cached.months.map { it.month } == recentBillMonths(currentMonth) &&
                now - cached.updated >= 0 &&
                now - cached.updated < if (cachedBroken) 5L * 60_000L else 24L * 60L * 60_000L
            if (!force && fresh) return true
            val key = "${electricityHistoryScope(dorm)}|$currentMonth"
            if (!force) {
                val last = electricityHistoryAttempts[key]
                // Non-forced calls retry the same dorm and month at most once every five minutes.
                if (last != null && now - last >= 0 && now - last < 5L * 60_000L) return false
            }
            // Recorded before the fetch, so failed fetches also count toward the throttle.
            electricityHistoryAttempts[key] = now
            attemptKey = key
            setElectricityHistoryRefreshing(true)
            val fetched = ElectricityHistoryApi.query(dorm, cached, currentMonth)
            if (!current()) return false
            val committed = withContext(Dispatchers.IO) {
                synchronized(electricCommitLock) {
                    // Checked again under the commit lock so a dorm change or generation bump
                    // during the fetch never stores data under the old dorm's scope.
                    if (!current()) return@withContext false
                    store().write("electricity", electricityHistoryScope(dorm), ElectricityHistoryApi.encode(fetched))
                    true
                }
            }
            // Checked once more after returning from the IO context, before the in-memory history
            // is replaced.
            if (!committed || !current()) return false
            electricityHistory = fetched
            setElectricityHistoryError(fetched.warning)
            MandatoryUpdates.businessDataSucceeded()
            if (fetched.months.any { it.detailPending }) {
                tell("月初具体的账单数据还没出炉，过几天再刷新一下吧")
            }
            // A result carrying a warning is stored but reported as false.
            fetched.warning.isBlank()
        } catch (e: CancellationException) {
            // Forget this attempt when cancelled, so the next non-forced call isn't throttled by a
            // fetch that never finished.
            attemptKey?.let { electricityHistoryAttempts.remove(it) }
            throw e
        } catch (e: Exception) {
            if (current()) {
                val campus = e as? CampusApiException
                setElectricityHistoryError(campus?.message ?: "月度账单查询失败，旧记录已保留")
            }
            false
        } finally {
            setElectricityHistoryRefreshing(false)
        }
    }
}
