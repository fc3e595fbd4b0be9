/*
 * Runs the startup sync only when the repository has loaded, onboarding has reached step 6 and no
 * storage error text is present. It then creates the notification channels, runs a foreground
 * catch-up and checks the school login.
 */
package cn.lorreza.lightxgbeta.ui

import android.content.Context

import cn.lorreza.lightxgbeta.background.CampusJobs
import cn.lorreza.lightxgbeta.background.CampusNotifications
import cn.lorreza.lightxgbeta.data.CampusRepository
import cn.lorreza.lightxgbeta.domain.Preferences

import java.util.concurrent.CancellationException

internal suspend fun startupSync(repo: CampusRepository, prefs: Preferences, context: Context) {
    if (!repo.loaded || prefs.onboardingStep < 6 || repo.storageError.isNotBlank()) return
    CampusNotifications.createChannels(context)
    // A failed catch-up keeps the local data; the login check still runs afterwards.
    try {
        CampusJobs.catchUp(repo, foreground = true)
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine stops, rather than being reported as an
        // unfinished update.
        throw e
    } catch (e: Exception) {
        repo.tell("自动更新未完成，已有本地数据已保留，可稍后手动刷新")
    }
    repo.checkSchoolLoginOnStart()
}
