package cn.lorreza.lightxgbeta.update

import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import kotlin.math.min

/**
 * Keeps an update dialog inside the activity window's safe area, so a long changelog scrolls while
 * the buttons stay visible. attach returns the function that stops following the window.
 */
object UpdateDialogBounds {
    fun attach(dialog: Dialog, content: View, decorView: View): () -> Unit {
        var applied: Pair<Int, Int>? = null
        val apply = fun() {
            val window = dialog.window ?: return
            if (decorView.width <= 0 || decorView.height <= 0) return
            val density = content.resources.displayMetrics.density
            val insets = ViewCompat.getRootWindowInsets(decorView)
                ?.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout() or WindowInsetsCompat.Type.ime())
            val margin = (24 * density).toInt()
            val width = min(decorView.width - (insets?.left ?: 0) - (insets?.right ?: 0) - 2 * margin, (560 * density).toInt())
                .coerceAtLeast(1)
            val maxHeight = (decorView.height - (insets?.top ?: 0) - (insets?.bottom ?: 0) - 2 * margin).coerceAtLeast(1)
            content.measure(
                View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST),
            )
            // A layout taller than the space gets exactly the space, and its weighted changelog shrinks.
            val tooTall = content.measuredHeightAndState and View.MEASURED_STATE_TOO_SMALL != 0
            val size = width to if (tooTall) maxHeight else ViewGroup.LayoutParams.WRAP_CONTENT
            if (size != applied) {
                applied = size
                window.setLayout(size.first, size.second)
            }
        }
        val listener = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> apply() }
        decorView.addOnLayoutChangeListener(listener)
        apply()
        return { decorView.removeOnLayoutChangeListener(listener) }
    }
}
