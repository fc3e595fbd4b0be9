/*
 * Builds a pointer handler that sends single, double and long taps to three actions. Each State is
 * read at tap time, so the latest lambda runs.
 */
package cn.lorreza.lightxgbeta.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler

internal fun glassNavigationTapHandler(
    doubleAction: State<() -> Unit>,
    longAction: State<() -> Unit>,
    singleAction: State<() -> Unit>,
): PointerInputEventHandler = PointerInputEventHandler {
    // Because onDoubleTap is supplied, a single tap is reported only after the double-tap timeout
    // passes.
    detectTapGestures(
        onDoubleTap = { doubleAction.value.invoke() },
        onLongPress = { longAction.value.invoke() },
        onTap = { singleAction.value.invoke() },
    )
}
