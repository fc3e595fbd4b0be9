/*
 * Re-runs MandatoryUpdates.check with the application context only while a mandatory release is
 * held in state. A null value makes this a no-op.
 */
package cn.lorreza.lightxgbeta.ui

import android.content.Context

import androidx.compose.runtime.State

import cn.lorreza.lightxgbeta.update.AppUpdateManager
import cn.lorreza.lightxgbeta.update.MandatoryUpdates

private suspend fun checkMandatoryUpdatesIfNeeded(
        updateContext: Context,
        mandatory: State<AppUpdateManager.ReleaseInfo?>,
    ) {
        if (mandatory.value != null) {
            MandatoryUpdates.check(updateContext.applicationContext)
        }
    }
