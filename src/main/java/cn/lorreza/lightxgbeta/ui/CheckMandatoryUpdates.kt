/*
 * Runs the mandatory-update check once the repository has loaded. It runs if a mandatory release
 * is already held, or if onboarding has reached step 6 and the network-success value is positive.
 */
package cn.lorreza.lightxgbeta.ui

import android.content.Context

import androidx.compose.runtime.State

import cn.lorreza.lightxgbeta.data.CampusRepository
import cn.lorreza.lightxgbeta.domain.Preferences
import cn.lorreza.lightxgbeta.update.AppUpdateManager
import cn.lorreza.lightxgbeta.update.MandatoryUpdates

private suspend fun checkMandatoryUpdates(
        repo: CampusRepository,
        p: Preferences,
        updateContext: Context,
        mandatory: State<AppUpdateManager.ReleaseInfo?>,
        networkSuccess: State<Long>,
    ) {
        if (!repo.loaded) return
        // Example: with no mandatory release, step 5 and value 1 skip the check, while step 6 and
        // value 1 run it.
        val shouldCheck = mandatory.value != null ||
            (p.onboardingStep >= 6 && networkSuccess.value > 0L)
        if (shouldCheck) {
            MandatoryUpdates.check(updateContext.applicationContext, false)
        }
    }
