/*
 * Runs one background update as a foreground service. It shows an ongoing notification, waits for
 * the repository to load, runs the refresh chosen by the "trigger" extra, then reschedules alarms
 * and stops itself. Only the first start command launches work; later ones just post the
 * notification again. Because the reschedule sits in finally, it also runs after a failure, a
 * timeout or a cancellation.
 */
package cn.lorreza.lightxgbeta.background

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

import cn.lorreza.lightxgbeta.data.LightXGApplication
import cn.lorreza.lightxgbeta.domain.DailyJob

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

class CampusUpdateService : Service() {
    /**
     * With SupervisorJob, one failing child does not cancel the scope; work runs on the main
     * dispatcher.
     */
    private val work = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var started = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        CampusNotifications.createChannels(this)
        val notification = CampusNotifications.notification(
            this, "updates", "LightXG 正在更新", "正在查询已配置的数据"
        )
        // From API 29 the foreground type is passed explicitly as data sync.
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(100, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(100, notification)
        }
        // Start commands that arrive while work is running are not acted on; their trigger extra
        // is never read.
        if (!started) {
            started = true
            work.launch {
                val repo = (application as LightXGApplication).repository
                try {
                    // The four-minute limit covers waiting for the repository as well as the
                    // refresh itself.
                    withTimeout(4 * 60_000L) {
                        // Wait until the repository has finished loading its stored state
                        while (!repo.loaded) delay(50)
                        // A storage error or disabled background work skips the refresh, but the
                        // finally block still reschedules.
                        if (repo.storageError.isBlank() && repo.preferences.backgroundEnabled) {
                            val trigger = intent?.getStringExtra("trigger").orEmpty()
                            when {
                                trigger == "laundry" -> {
                                    if (repo.preferences.laundryNotifications) {
                                        CampusJobs.refreshLaundry(repo)
                                    }
                                }
                                trigger.startsWith("weather:") -> CampusJobs.refreshWeather(repo)
                                else -> {
                                    // A trigger without the "daily:" prefix is matched as a whole
                                    // name; an empty or unknown trigger passes null to catchUp.
                                    val job = DailyJob.entries.firstOrNull {
                                        it.name == trigger.removePrefix("daily:")
                                    }
                                    CampusJobs.catchUp(repo, job)
                                }
                            }
                        }
                    }
                } catch (_: Exception) {
                } finally {
                    // Exceptions, including the timeout, are swallowed above, so this runs on
                    // every path out of the block.
                    CampusScheduler.schedule(this@CampusUpdateService, repo)
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    stopSelf()
                }
            }
        }
        // The system does not recreate the service if it is killed.
        return START_NOT_STICKY
    }

    /**
     * Cancelling the scope makes the running coroutine's finally block reschedule the alarms as
     * well.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        work.cancel()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onDestroy() { work.cancel(); super.onDestroy() }
}
