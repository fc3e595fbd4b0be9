/*
 * Draws a bitmap wordmark, tinted white or black by the dark flag, into a fixed 84x36 dp canvas.
 * The bitmap is decoded once per Resources instance, and the tint once per flag value. A fixed
 * crop rectangle, given in full-size artwork pixels, is rescaled to the decoded bitmap. It is then
 * drawn at the largest scale that fits the canvas, centered.
 */
package cn.lorreza.lightxgbeta.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import cn.lorreza.lightxgbeta.R
import kotlin.math.roundToInt

@Composable
fun HomeWordmark(dark: Boolean) {
    val context = LocalContext.current
    val resources = context.resources
    val image = remember(resources) {
        val options = BitmapFactory.Options().apply {
            // Decode at half resolution without density scaling, then prepare it for drawing.
            inScaled = false
            inSampleSize = 2
        }
        BitmapFactory.decodeResource(resources, R.drawable.lightxg_wordmark, options)
            .also { it.prepareToDraw() }
            .asImageBitmap()
    }
    // ColorFilter.tint blends with SrcIn by default, so the artwork's alpha shape survives and
    // only its color is replaced.
    val tint = remember(dark) { ColorFilter.tint(if (dark) Color.White else Color.Black) }
    val sourceWidth = image.width.toFloat()
    val sourceHeight = image.height.toFloat()
    // Crop region expressed in the coordinates of the original 2172x724 artwork.
    val originalWidth = 2172f
    val originalHeight = 724f
    // Scaling the crop by the ratio of decoded size to original size keeps it on the same artwork
    // region after subsampling; a 1086x362 decode gives offset (132, 83) and size (816, 221).
    val srcOffset = IntOffset((263f * (sourceWidth / originalWidth)).roundToInt(), (166f * (sourceHeight / originalHeight)).roundToInt())
    val srcSize = IntSize((1632f * (sourceWidth / originalWidth)).roundToInt(), (442f * (sourceHeight / originalHeight)).roundToInt())

    Canvas(
        modifier = Modifier
            .padding(start = 8.dp)
            .size(width = 84.dp, height = 36.dp)
            .semantics { contentDescription = "LightXG 徽标" }
    ) {
        val source = srcSize
        // Taking the smaller ratio fits the crop inside the canvas without distortion; a 252x108
        // px canvas with an 816x221 crop gives about 0.309, so roughly 252x68 px is drawn 20 px
        // from the top.
        val scale = minOf(size.width / source.width, size.height / source.height)
        val width = (source.width * scale).roundToInt()
        val height = (source.height * scale).roundToInt()
        drawImage(
            image = image,
            srcOffset = srcOffset,
            srcSize = srcSize,
            dstOffset = IntOffset(((size.width - width) / 2f).roundToInt(), ((size.height - height) / 2f).roundToInt()),
            dstSize = IntSize(width, height),
            colorFilter = tint
        )
    }
}
