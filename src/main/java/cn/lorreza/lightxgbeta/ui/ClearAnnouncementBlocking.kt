/*
 * Effect cleanup that resets AppUpdateUi's global announcement-blocking flag to false when
 * disposed.
 */
package cn.lorreza.lightxgbeta.ui

import androidx.compose.runtime.DisposableEffectResult

import cn.lorreza.lightxgbeta.update.AppUpdateUi

internal class ClearAnnouncementBlocking : DisposableEffectResult {
    override fun dispose() { AppUpdateUi.announcementBlocking = false }
}
