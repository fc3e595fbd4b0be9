/*
 * Holds promotion state, where only visible and dismissedThisRun are Compose state that triggers
 * recomposition.
 */
package cn.lorreza.lightxgbeta.ui

import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class SelfPromotionController {
    var pointerDown: Boolean = false
    var visible by mutableStateOf(false)
    var dismissedThisRun by mutableStateOf(false)
    /**
     * Uptime milliseconds, which exclude deep sleep, set when the controller is constructed.
     */
    var lastInteraction: Long = SystemClock.uptimeMillis()
}
