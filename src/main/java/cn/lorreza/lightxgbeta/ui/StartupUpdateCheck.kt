/*
 * Starts the update check at most once per launch tick, under the same readiness conditions as the
 * announcement check.
 */
package cn.lorreza.lightxgbeta.ui

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.MutableIntState
import cn.lorreza.lightxgbeta.data.CampusRepository
import cn.lorreza.lightxgbeta.domain.Preferences
import cn.lorreza.lightxgbeta.update.AppUpdateUi

fun startupUpdateCheck(repo: CampusRepository, preferences: Preferences, context: Context, startupUpdateCheckLaunch: MutableIntState) {
        // 每次启动只检查一次更新，需要 Activity 才能显示更新界面。
        if (repo.loaded && preferences.onboardingStep >= 6 && preferences.welcomeExplorePending.not() && repo.storageError.isBlank() && startupUpdateCheckLaunch.intValue != repo.appLaunchTick) {
            val activity = context as? Activity ?: return
            // This is recorded only after the Activity cast succeeds, so a non-Activity context
            // lets a later call retry.
            startupUpdateCheckLaunch.intValue = repo.appLaunchTick
            AppUpdateUi.maybeCheckOnStartup(activity)
        }
}
