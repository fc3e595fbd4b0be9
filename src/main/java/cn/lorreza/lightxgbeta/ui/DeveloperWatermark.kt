/*
 * Lays a faint, rotated, repeating text stamp over every activity window, and over any other
 * window passed to attach. install registers lifecycle callbacks: each created activity gets a
 * Stamp drawable on its decor view overlay, and the stamp is removed when the activity is
 * destroyed. It also starts a coroutine on the repository scope that watches Compose snapshot
 * state and pushes the derived account lines to every attached Stamp. The lines are also kept in a
 * shared field, so a window attached later starts with the latest text. Attaching the same window
 * twice is ignored.
 */
package cn.lorreza.lightxgbeta.ui

import android.app.Activity
import android.app.Application
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.view.Window
import androidx.compose.runtime.snapshotFlow
import cn.lorreza.lightxgbeta.data.CampusRepository
import kotlinx.coroutines.launch
import java.util.WeakHashMap
import kotlin.math.hypot

object DeveloperWatermark {
    fun install(app: Application, repo: CampusRepository) {
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, state: Bundle?) = attach(activity.window)
            override fun onActivityResumed(activity: Activity) { repo.refreshDeveloperEnvironment() }
            override fun onActivityDestroyed(activity: Activity) = detach(activity.window)
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {}
        })
        repo.scope.launch {
            snapshotFlow {
                // An empty list clears every stamp, because draw returns early when it has no
                // text.
                if (!repo.loaded || !repo.developerWatermarkVisible) return@snapshotFlow emptyList<String>()
                buildList {
                    // The list holds zero, one or two lines: one for the active account when its
                    // username is non-blank, and one for the learning account when both its
                    // identity and its username are non-blank.
                    repo.preferences.accounts.firstOrNull { it.id == repo.preferences.activeAccount }
                        ?.username?.takeIf { it.isNotBlank() }?.let { add("学号 $it") }
                    repo.learning.account?.takeIf { it.identity.isNotBlank() }?.username
                        ?.takeIf { it.isNotBlank() }?.let { add("学习通 $it") }
                }
            }.collect { lines ->
                DeveloperWatermark.lines = lines
                // Updates go to a copy of the map's values, so an attach or detach during the loop
                // cannot disturb the iteration.
                windows.values.toList().forEach { it.drawable.update(lines) }
            }
        }
    }

    /**
     * Weak keys keep this map from holding a window reachable. Each Layer keeps the drawable and
     * the listener that detach needs to undo attach.
     */
    private val windows = WeakHashMap<Window, Layer>()
    private var lines: List<String> = emptyList()

    fun attach(window: Window) {
        if (windows.containsKey(window)) return
        val decor = window.decorView
        val drawable = Stamp(decor.resources.displayMetrics.density, decor.resources.displayMetrics.scaledDensity)
        // The decor view can still be zero-sized here, and draw skips empty bounds. This listener
        // resizes the stamp to the decor view on each layout.
        val resize = View.OnLayoutChangeListener { view, _, _, _, _, _, _, _, _ ->
            drawable.setBounds(0, 0, view.width, view.height)
        }
        decor.addOnLayoutChangeListener(resize)
        drawable.setBounds(0, 0, decor.width, decor.height)
        // Seeding with the current lines lets a window attached after collection began show text
        // at once.
        drawable.update(lines)
        decor.overlay.add(drawable)
        windows[window] = Layer(drawable, resize)
    }

    fun detach(window: Window) {
        windows.remove(window)?.let {
            window.decorView.overlay.remove(it.drawable)
            window.decorView.removeOnLayoutChangeListener(it.resize)
        }
    }

    private data class Layer(
        val drawable: Stamp,
        val resize: View.OnLayoutChangeListener,
    )

    private class Stamp(
        private val density: Float,
        scaledDensity: Float,
    ) : Drawable() {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.GRAY
            alpha = 48
            textSize = scaledDensity * 12f
        }
        private var text: List<String> = emptyList()
        /**
         * This is the horizontal step between tiles, never less than 180dp.
         */
        private var column = 180f * density

        fun update(lines: List<String>) {
            text = lines
            // For example, at density 2 with a widest line of 300px, the step is max(360, 300 +
            // 96) = 396px.
            column = maxOf(180f * density, (lines.maxOfOrNull { paint.measureText(it) } ?: 0f) + 48f * density)
            invalidateSelf()
        }

        // Tiles the lines on a rotated grid large enough to cover the whole bounds.
        override fun draw(canvas: Canvas) {
            if (text.isEmpty() || bounds.isEmpty) return
            val width = bounds.width().toFloat()
            val height = bounds.height().toFloat()
            // The grid spans one diagonal around the centre on both axes, so it still covers every
            // corner after the rotation. For example, a 1080×1920 view gives a radius of about
            // 2203.
            val radius = hypot(width, height)
            // Saving here and restoring at the end undoes the clip and the rotation, so later
            // overlay drawing is unaffected.
            val saved = canvas.save()
            canvas.clipRect(bounds)
            canvas.rotate(-28f, width / 2f, height / 2f)
            var y = height / 2f - radius
            while (y < height / 2f + radius) {
                var x = width / 2f - radius
                while (x < width / 2f + radius) {
                    text.forEachIndexed { i, line ->
                        canvas.drawText(line, x, y + 18f * i * density, paint)
                    }
                    x += column
                }
                // Rows are 94dp apart, and the lines within a tile are 18dp apart.
                y += 94f * density
            }
            canvas.restoreToCount(saved)
        }

        /**
         * Alpha and colour-filter requests are ignored; the paint's alpha stays fixed at 48.
         */
        override fun setAlpha(alpha: Int) {}
        override fun setColorFilter(colorFilter: ColorFilter?) {}
        @Deprecated("Deprecated in Java")
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    }
}
