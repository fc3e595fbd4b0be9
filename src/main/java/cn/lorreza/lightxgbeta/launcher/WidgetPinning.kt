/*
 * Asks the current launcher to pin the electricity widget and reports each outcome in a long
 * toast. Support is checked first. When pinning is supported, a broadcast PendingIntent aimed at
 * ElectricityWidgetPinnedReceiver, carrying the PINNED action, goes with the request so the
 * launcher can signal when pinning is done.
 */
package cn.lorreza.lightxgbeta.launcher

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.Toast

object WidgetPinning {
    /**
     * Action set on the callback intent that the launcher fires after pinning.
     */
    const val PINNED = "cn.lorreza.lightxgbeta.ELECTRICITY_WIDGET_PINNED"

    fun electricity(context: Context) {
        try {
            val manager = AppWidgetManager.getInstance(context)
            if (!manager.isRequestPinAppWidgetSupported) {
                context.message("当前桌面不支持一键添加，请长按桌面，在小组件中选择 LightXG 的寝室用电")
                return
            }
            // 703 is the request code; FLAG_UPDATE_CURRENT reuses a matching pending intent, and
            // FLAG_IMMUTABLE stops the launcher from changing its contents.
            val callback = PendingIntent.getBroadcast(
                context,
                703,
                Intent(context, ElectricityWidgetPinnedReceiver::class.java).setAction(PINNED),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // True only means the launcher accepted the request; the user still has to confirm in
            // the launcher's own prompt.
            val accepted = manager.requestPinAppWidget(
                ComponentName(context, ElectricityWidgetProvider::class.java),
                null,
                callback
            )
            context.message(
                if (accepted) "已请求添加，请在桌面提示中确认"
                else "桌面未接受添加请求，请长按桌面手动添加寝室用电小组件"
            )
        } catch (e: SecurityException) {
            // A SecurityException gets its own hint, and any other exception falls through to the
            // generic message below.
            context.message("桌面限制了小组件添加，请检查桌面设置或长按桌面手动添加")
        } catch (e: Exception) {
            context.message("暂时无法添加，请长按桌面，在小组件中选择 LightXG 的寝室用电")
        }
    }

    private fun Context.message(value: String) =
        Toast.makeText(this, value, Toast.LENGTH_LONG).show()
}
