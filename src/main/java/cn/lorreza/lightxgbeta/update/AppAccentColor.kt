/*
 * Reads the stored accent setting through the application's repository and uses it as a
 * ProgressBar's progress tint. The application context must be a LightXGApplication, or the cast
 * throws.
 */
package cn.lorreza.lightxgbeta.update

import android.content.Context
import android.content.res.ColorStateList
import android.widget.ProgressBar
import cn.lorreza.lightxgbeta.data.LightXGApplication

object AppAccentColor {
    fun color(context: Context): Int =
        (context.applicationContext as LightXGApplication)
            .repository
            .preferences
            .accent
            .toInt()

    fun tintProgress(progress: ProgressBar, context: Context) {
        progress.progressTintList = ColorStateList.valueOf(color(context))
    }
}
