/*
 * Bundles an optional background image, which may be null, with a dark flag.
 */
package cn.lorreza.lightxgbeta.ui

import androidx.compose.ui.graphics.ImageBitmap

internal data class BackgroundFrame(val image: ImageBitmap?, val dark: Boolean)
