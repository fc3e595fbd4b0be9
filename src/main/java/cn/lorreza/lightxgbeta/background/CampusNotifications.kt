package cn.lorreza.lightxgbeta.background

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import cn.lorreza.lightxgbeta.MainActivity
import cn.lorreza.lightxgbeta.R
import cn.lorreza.lightxgbeta.data.LightXGApplication
import cn.lorreza.lightxgbeta.launcher.AppIconManager

object CampusNotifications {
    fun createChannels(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        listOf(
            "updates" to "后台查询",
            "lessons" to "课程提醒",
            "electricity" to "用电提醒",
            "weather" to "天气提醒",
            "grades" to "成绩查询提醒",
            "exams" to "考试安排提醒",
            "account" to "登录失效提醒",
            "homework" to "作业到期提醒"
        ).forEach { (id, name) ->
            // 后台查询使用低重要性，其余提醒使用默认重要性。
            val importance = if (id == "updates") NotificationManager.IMPORTANCE_LOW else NotificationManager.IMPORTANCE_DEFAULT
            manager.createNotificationChannel(NotificationChannel(id, name, importance))
        }
    }

    fun notification(context: Context, channel: String, title: String, text: String): Notification {
        val page = when (channel) {
            "lessons" -> "tab:1"
            "grades" -> "school:grades"
            "exams" -> "school:exam"
            "account" -> "settings:accounts"
            "weather" -> "tab:0"
            "homework" -> "learning"
            "electricity" -> "electricity"
            else -> "tab:0"
        }
        // 账户类通知携带当前账户。
        val accountId = (context.applicationContext as LightXGApplication).repository.preferences.activeAccount
        val learningAccountId = (context.applicationContext as LightXGApplication).repository.learning.active
        val uniqueKey = if (channel == "homework") "$channel/$learningAccountId" else channel
        val opener = Intent(context, MainActivity::class.java).setData(Uri.parse("lightxg://notification/$uniqueKey"))
            .putExtra("open_page", page)
        if (channel in setOf("grades", "exams", "account", "lessons", "weather")) opener.putExtra("account_id", accountId)
        if (channel == "homework") opener.putExtra("learning_account_id", learningAccountId)
        opener.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val pending = PendingIntent.getActivity(context, uniqueKey.hashCode(),
            opener,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setLargeIcon(AppIconManager.notificationBitmap(context))
            .setContentText(text)
            .setContentIntent(pending)
            .setAutoCancel(channel != "updates")
            .setOngoing(channel == "updates")
            .apply {
                // 天气和作业通知使用可展开的长文本样式。
                if (channel in setOf("weather", "homework")) setStyle(NotificationCompat.BigTextStyle().bigText(text))
            }
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .build()
    }

    fun send(context: Context, channel: String, title: String, text: String, id: Int): Boolean {
        createChannels(context)
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return false
        val manager = context.getSystemService(NotificationManager::class.java)
        if (manager.getNotificationChannel(channel)?.importance == NotificationManager.IMPORTANCE_NONE) return false
        return try {
            manager.notify(id, notification(context, channel, title, text))
            true
        } catch (_: SecurityException) {
            false
        }
    }
}
