/*
 * Attaches the watermark to the dialog window hosting this composable and detaches it on disposal
 * or when the window changes.
 */
@file:JvmName("DeveloperWatermarkKt")

package cn.lorreza.lightxgbeta.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.DialogWindowProvider

@Composable
fun DeveloperDialogWatermark() {
    // The window is null when the parent isn't a DialogWindowProvider, and then nothing is
    // attached.
    val window = (LocalView.current.parent as? DialogWindowProvider)?.window
    DisposableEffect(window) {
        window?.let(DeveloperWatermark::attach)
        onDispose { window?.let(DeveloperWatermark::detach) }
    }
}
