/*
 * A dialog lets the user pick a colour on a hue and saturation wheel with a brightness slider,
 * starting from an ARGB value packed in a Long and returning the chosen colour the same way. The
 * initial value is split into HSV once and held in three float states. These are recombined into a
 * Compose Color on each recomposition, and that Color feeds the swatch, the RGB readout, the hex
 * label and the confirm callback. Touches on the wheel go through choose, which writes hue and
 * saturation, while the slider writes brightness directly.
 */
package cn.lorreza.lightxgbeta.ui

import android.graphics.Color as AndroidColor
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.roundToInt
import kotlin.math.sin

@Composable
fun ColorPickerDialog(initial: Long, dismiss: () -> Unit, selected: (Long) -> Unit) {
    // colorToHSV fills the array with hue in degrees from 0 to 360 and saturation and value from 0
    // to 1; toInt keeps the low 32 bits of the Long, which hold the ARGB colour.
    val seed = remember(initial) { FloatArray(3).also { AndroidColor.colorToHSV(initial.toInt(), it) } }
    val hue = remember { mutableFloatStateOf(seed[0]) }
    val saturation = remember { mutableFloatStateOf(seed[1]) }
    val value = remember { mutableFloatStateOf(seed[2]) }
    // Color.hsv is given no alpha here, so the colour shown and returned is opaque whatever alpha
    // the initial value had.
    val color = Color.hsv(hue.floatValue, saturation.floatValue, value.floatValue)
    CampusAlertDialog(
        onDismissRequest = dismiss,
        title = { Text("选择颜色") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.Start) {
                Text("在色盘上拖动选择颜色", style = MaterialTheme.typography.bodySmall)
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                    Canvas(
                        modifier = Modifier
                            .weight(1f)
                            .aspectRatio(1f)
                            .semantics { contentDescription = "圆形取色板，拖动选择色相和饱和度" }
                            .pointerInput(Unit) {
                                // Selecting on the first down lets a plain tap pick a colour
                                // without any drag, and consuming it keeps the touch from reaching
                                // other handlers.
                                awaitEachGesture {
                                    val down = awaitFirstDown()
                                    choose(hue, saturation, down.position)
                                    down.consume()
                                    while (true) {
                                        val event = awaitPointerEvent()
                                        event.changes.forEach { change ->
                                            if (change.pressed) {
                                                choose(hue, saturation, change.position)
                                                change.consume()
                                            }
                                        }
                                        // The gesture ends once every pointer is lifted, and
                                        // awaitEachGesture then waits for the next one.
                                        if (event.changes.none { it.pressed }) break
                                    }
                                }
                            },
                    ) {
                        val radius = size.minDimension / 2f
                        // Seven stops at 0, 60 and so on up to 360 degrees begin and end on red,
                        // so the seam closes. The gradient starts at the positive x axis and runs
                        // clockwise on screen, the same way choose measures atan2 with y pointing
                        // down.
                        drawCircle(Brush.sweepGradient((0..6).map { Color.hsv((it * 60f).coerceAtMost(360f), 1f, 1f) }))
                        // White fading to transparent at the rim makes the centre read as
                        // saturation 0 and the edge as full saturation.
                        drawCircle(Brush.radialGradient(listOf(Color.White, Color.Transparent), radius = radius))
                        // A black overlay with alpha 1 minus value darkens the whole wheel to
                        // preview brightness; at full brightness it is skipped.
                        if (value.floatValue < 1f) drawCircle(Color.Black.copy(alpha = 1f - value.floatValue))
                        val radians = hue.floatValue / 180f * PI.toFloat()
                        // The marker sits at the hue angle, saturation times the radius out from
                        // the centre; for example, hue 90 with saturation 0.5 puts it straight
                        // below the centre at half the radius.
                        val indicator = center + Offset(cos(radians), sin(radians)) * (radius * saturation.floatValue)
                        // Dark, white and coloured circles drawn in this order leave the marker
                        // visible on both light and dark parts of the wheel.
                        drawCircle(Color.Black.copy(alpha = .6f), 8.dp.toPx(), indicator)
                        drawCircle(Color.White, 6.dp.toPx(), indicator)
                        drawCircle(color, 4.dp.toPx(), indicator)
                    }
                    Column(Modifier.width(76.dp), verticalArrangement = Arrangement.spacedBy(9.dp), horizontalAlignment = Alignment.Start) {
                        Box(
                            Modifier
                                .size(52.dp)
                                .background(color, CircleShape)
                                .border(1.dp, MaterialTheme.colorScheme.outline, CircleShape),
                        )
                        Text("RGB", fontWeight = FontWeight.Bold)
                        // Channels run from 0 to 1, so they are scaled to the usual 0 to 255
                        // range.
                        Text("R  ${(color.red * 255).roundToInt()}")
                        Text("G  ${(color.green * 255).roundToInt()}")
                        Text("B  ${(color.blue * 255).roundToInt()}")
                    }
                }
                Text("亮度", style = MaterialTheme.typography.labelLarge)
                Slider(
                    value = value.floatValue,
                    onValueChange = { value.floatValue = it },
                    modifier = Modifier.semantics { contentDescription = "取色亮度" },
                )
                // Masking drops the alpha byte, so 0xFF3366CC is shown as #3366CC.
                Text(String.format("#%06X", color.toArgb() and 0xFFFFFF), style = MaterialTheme.typography.bodySmall)
            }
        },
        confirmButton = {
            Button(onClick = { selected(color.toArgb().toLong() and 0xFFFFFFFFL) }) { Text("完成") }
        },
        dismissButton = { TextButton(onClick = dismiss) { Text("取消") } },
    )
}
// Maps a touch position to hue (angle around the centre) and saturation (distance from the centre).
private fun PointerInputScope.choose(hue: MutableFloatState, saturation: MutableFloatState, position: Offset) {
    // Offsets are taken from the centre of the square canvas.
    val dx = position.x - size.width / 2f
    val dy = position.y - size.height / 2f
    // atan2 returns from −π to π, so adding 360 degrees and taking the remainder maps it to 0 to
    // 360; straight up (dx 0, dy −10) gives −90, which becomes 270.
    hue.floatValue = ((atan2(dy, dx) * 180f / PI.toFloat()) + 360f) % 360f
    // Distance is divided by half the width, and clamping sets touches outside the circle, such as
    // in the canvas corners, to full saturation.
    saturation.floatValue = (hypot(dx, dy) / (size.width / 2f)).coerceIn(0f, 1f)
}
