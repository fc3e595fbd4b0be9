/*
 * Effect cleanup that tells the about-page scroll expiry to leave the given state key.
 */
package cn.lorreza.lightxgbeta.ui

import androidx.compose.runtime.DisposableEffectResult

internal class LeaveAboutScrollOnDispose(private val aboutScrollExpiry: AboutPageScrollExpiry, private val stateKey: String) : DisposableEffectResult {
    override fun dispose() { aboutScrollExpiry.leave(stateKey) }
}
