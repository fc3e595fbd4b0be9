package cn.lorreza.lightxgbeta.background

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import cn.lorreza.lightxgbeta.data.LightXGApplication
import cn.lorreza.lightxgbeta.domain.SchoolClock
import java.time.LocalDate
import java.time.LocalDateTime
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

class CampusAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val pendingResult = goAsync()
        val repository = (context.applicationContext as LightXGApplication).repository
        repository.scope.launch {
            try {
                withTimeout(8000) { while (!repository.loaded) delay(50) }
                if (repository.storageError.isNotBlank()) return@launch
                when {
                    intent.action == "homework" -> LearningReminders.catchUp(repository)
                    intent.action == "lesson" && repository.preferences.classNotifications && repository.preferences.semesterConfirmed -> {
                        val now = LocalDateTime.now()
                        val today = SchoolClock.today(repository.courses, now.toLocalDate(), LocalDate.parse(repository.preferences.semester))
                        SchoolClock.upcoming(today, now.toLocalTime(), repository.preferences.classReminderMinutes + 1L)?.let { course ->
                            val title = if (course.isNonClassroom) "[非线下课程] 课程即将开始" else "课程即将开始"
                            CampusNotifications.send(context, "lessons", title, "${course.name} · ${course.start} · ${course.room}", 101)
                        }
                    }
                    intent.action == "laundry" || intent.action?.startsWith("daily:") == true || intent.action?.startsWith("weather:") == true -> {
                        // 运行时再以总开关裁决，关闭后不启动前台服务。
                        if (repository.preferences.backgroundEnabled) {
                            try {
                                context.startForegroundService(
                                    Intent(context, CampusUpdateService::class.java)
                                        .putExtra("trigger", intent.action)
                                )
                            } catch (_: Exception) {
                                // 前台服务启动被拒绝时忽略。
                            }
                        }
                    }
                }
                CampusScheduler.schedule(context, repository)
            } catch (_: Exception) {
                // 异常一律忽略，广播在 finally 中结束。
            } finally {
                pendingResult.finish()
            }
        }
    }
}
