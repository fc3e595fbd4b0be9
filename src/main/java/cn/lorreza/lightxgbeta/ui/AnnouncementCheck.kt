/*
 * Fetches the launch announcement only once the repository has loaded without a storage error,
 * onboarding has reached step 6 and welcomeExplorePending is false.
 */
package cn.lorreza.lightxgbeta.ui

import android.content.Context
import cn.lorreza.lightxgbeta.data.CampusRepository
import cn.lorreza.lightxgbeta.domain.Preferences
import cn.lorreza.lightxgbeta.update.AnnouncementStore

suspend fun announcementCheck(repo: CampusRepository, preferences: Preferences, context: Context) {
        // 公告只在进入主界面后获取。
        if (repo.loaded && preferences.onboardingStep >= 6 && preferences.welcomeExplorePending.not() && repo.storageError.isBlank()) {
            // Passes the application context and the current launch tick.
            AnnouncementStore.checkForLaunch(context.applicationContext, repo.appLaunchTick)
        }
}
