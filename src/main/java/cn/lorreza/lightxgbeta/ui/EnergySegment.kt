/*
 * Pairs a named energy amount in kilowatt-hours with its colour.
 */
package cn.lorreza.lightxgbeta.ui

import androidx.compose.ui.graphics.Color

private data class EnergySegment(val name: String, val kwh: Double, val color: Color)
