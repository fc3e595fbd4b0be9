/*
 * Turns a wallpaper file into an opaque, viewport-sized bitmap: a dark or light vertical gradient
 * with the image drawn over it, partly transparent, scaled to cover the viewport and shifted
 * vertically by the request's crop. Results sit in a memory-bounded LRU keyed by the request plus
 * the file's modification time and length, so an edited file misses the cache. retainCurrent
 * evicts entries whose path is absent from the given set. Both methods synchronize on the object,
 * so a load never runs alongside eviction or another load.
 */
package cn.lorreza.lightxgbeta.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.util.LruCache
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File
import kotlin.math.roundToInt
import kotlin.math.sqrt

internal object PreparedWallpapers {
    private data class Key(val request: WallpaperRequest, val modified: Long, val fileSize: Long)
    private data class Entry(val bitmap: Bitmap, val image: ImageBitmap)

    /**
     * A twelfth of the maximum heap, clamped to 12–32 MiB; a 256 MiB heap gives about 21 MiB.
     */
    private val byteBudget = (Runtime.getRuntime().maxMemory() / 12L)
        .coerceIn(12L shl 20, 32L shl 20).toInt()
    private val cache = object : LruCache<Key, Entry>(byteBudget) {
        /**
         * Counts allocated bytes, so eviction follows memory use rather than entry count.
         */
        override fun sizeOf(key: Key, value: Entry) = value.bitmap.allocationByteCount
    }

    @Synchronized fun retainCurrent(paths: Set<String>) {
        cache.snapshot().keys.filterNot { it.request.path in paths }.forEach(cache::remove)
    }

    @Synchronized fun load(request: WallpaperRequest): PreparedWallpaper {
        val file = File(request.path)
        val key = Key(request, file.lastModified(), file.length())
        // A hit skips decoding entirely.
        cache.get(key)?.let { return PreparedWallpaper(request, it.image) }
        val viewportWidth = request.viewport.width
        val viewportHeight = request.viewport.height
        require(viewportWidth > 0 && viewportHeight > 0)

        // byteBudget / 4 is the pixel count at four bytes per pixel. For a 1080x2400 viewport with
        // a 32 MiB budget, the pixel budget is 4e6, viewportScale is about 1.067 and memoryScale
        // is about 1.24, so target is 1 and the bitmap is 1080x2400.
        val pixelBudget = minOf(4e6, byteBudget / 4.0)
        val viewportScale = 2560.0 / maxOf(viewportWidth, viewportHeight)
        val memoryScale = sqrt(pixelBudget / (viewportWidth.toDouble() * viewportHeight))
        val target = minOf(1.0, minOf(viewportScale, memoryScale))
        val targetWidth = maxOf(1, (viewportWidth * target).toInt())
        val targetHeight = maxOf(1, (viewportHeight * target).toInt())

        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(request.path, bounds)
        require(bounds.outWidth > 0 && bounds.outHeight > 0)
        // Largest power-of-two subsampling that still covers the target size.
        var sampleSize = 1
        // A 4320x9600 source with a 1080x2400 target doubles to 2, then 4, then stops because 540
        // is below 1080.
        while (bounds.outWidth / (sampleSize * 2) >= targetWidth &&
            bounds.outHeight / (sampleSize * 2) >= targetHeight
        ) {
            sampleSize *= 2
        }
        val source = BitmapFactory.decodeFile(request.path, BitmapFactory.Options().apply {
            inSampleSize = sampleSize
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }) ?: error("Wallpaper cannot be decoded")
        // The finally block frees the decoded source even if drawing throws.
        val prepared = try {
            Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888).apply {
                setHasAlpha(false)
                val canvas = Canvas(this)
                canvas.drawRect(0f, 0f, targetWidth.toFloat(), targetHeight.toFloat(), Paint().apply {
                    shader = LinearGradient(0f, 0f, 0f, targetHeight.toFloat(),
                        if (request.dark) intArrayOf(0xFF101B2A.toInt(), 0xFF162B32.toInt(),
                            0xFF151B29.toInt())
                        else intArrayOf(0xFFE5ECFA.toInt(), 0xFFEDF4EF.toInt(),
                            0xFFF4EFE9.toInt()), floatArrayOf(0f, .5f, 1f),
                        Shader.TileMode.CLAMP)
                })
                // The larger ratio makes the image cover the whole target, and the overflow is cut
                // off. Horizontally it is centred; crop 0 aligns the top edge and 1 the bottom
                // edge.
                val scale = maxOf(targetWidth.toFloat() / source.width,
                    targetHeight.toFloat() / source.height)
                val left = (targetWidth - source.width * scale) / 2f
                val top = (targetHeight - source.height * scale) * request.crop
                canvas.drawBitmap(source, null, RectF(left, top,
                    left + source.width * scale, top + source.height * scale),
                    Paint(Paint.FILTER_BITMAP_FLAG).apply {
                        // This lets the gradient show through: 0.45 × 255 rounds to 115 and 0.72 ×
                        // 255 to 184.
                        alpha = ((if (request.dark) 0.45f else 0.72f) * 255).roundToInt()
                    })
            }
        } finally {
            source.recycle()
        }
        // Builds the drawing caches now instead of at the first frame.
        prepared.prepareToDraw()
        val entry = Entry(prepared, prepared.asImageBitmap()).also { cache.put(key, it) }
        return PreparedWallpaper(request, entry.image)
    }
}
