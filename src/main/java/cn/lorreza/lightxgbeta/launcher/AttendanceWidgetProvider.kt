/*
 * Renders the attendance widget. Each update rebuilds the same layout for every widget id and
 * attaches one tap action aimed at a fixed app package.
 */
package cn.lorreza.lightxgbeta.launcher

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import cn.lorreza.lightxgbeta.R
import cn.lorreza.lightxgbeta.navigation.CampusEntryLinks

class AttendanceWidgetProvider : AppWidgetProvider() {
    // 点击小部件时在钉钉中打开考勤链接。
    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        val log = Intent(Intent.ACTION_VIEW, CampusEntryLinks.attendanceDingTalkLink).setPackage("com.alibaba.android.rimet").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The fixed request code 701 with FLAG_UPDATE_CURRENT makes repeated updates reuse one
        // pending intent instead of creating new ones.
        val pendingLog = PendingIntent.getActivity(context, 701, log, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        ids.forEach { id ->
            manager.updateAppWidget(id, RemoteViews(context.packageName, R.layout.widget_attendance).apply {
                setOnClickPendingIntent(R.id.widget_attendance_root, pendingLog)
            })
        }
    }
}
