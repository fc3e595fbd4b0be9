/*
 * Turns the light appearance of both system bars on when dark is false and off when it is true; a
 * non-Activity context is ignored.
 */
package cn.lorreza.lightxgbeta.ui

import android.app.Activity
import android.content.Context
import androidx.core.view.WindowCompat

fun statusBarStyle(context: Context, dark: Boolean) {
    (context as? Activity)?.window?.let { window ->
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = !dark
            isAppearanceLightNavigationBars = !dark
        }
    }
}
