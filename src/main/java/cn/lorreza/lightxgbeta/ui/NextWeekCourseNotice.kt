/*
 * Shows weekend reminders about classes newly starting next week and then, one lesson per dialog,
 * about first classes that now start earlier, offering to hand an alarm to the system clock app.
 * The public composable reports whether a dialog is on screen through onVisibility. The private
 * content composable decides this by loading a per-week NoticeRecord from the repository's job
 * markers and filtering the NextWeekCourses results against it. Each choice is written through
 * markJob before the in-memory record changes, so the next dialog appears only after the previous
 * decision is stored. New-course dialogs take priority over earlier-lesson dialogs.
 */
package cn.lorreza.lightxgbeta.ui

import android.content.Intent
import android.provider.AlarmClock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import cn.lorreza.lightxgbeta.data.CampusRepository
import cn.lorreza.lightxgbeta.domain.EarlierLesson
import cn.lorreza.lightxgbeta.domain.NextWeekCourses
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

val nextWeekCourseTitle: @Composable () -> Unit = { Text("下周有新课程开设") }
val confirmButton: @Composable RowScope.() -> Unit = { Text("好的，我知道了") }
val alarmPrompt: @Composable () -> Unit = { Text("要不要设一个闹钟？") }
val okButton: @Composable RowScope.() -> Unit = { Text("好的") }
val dismissButton: @Composable RowScope.() -> Unit = { Text("不用了") }

/**
 * In-app reminders for newly arranged next-week classes.
 *
 * The screen shows at most one reminder category at a time.
 */
@Composable
fun NextWeekCourseNotice(
    repo: CampusRepository,
    date: LocalDate,
    canShow: Boolean,
    onVisibility: (Boolean) -> Unit = {}
) {
    // rememberUpdatedState lets the effects below call the newest callback without restarting when
    // the caller passes a new lambda.
    val latestVisibility = rememberUpdatedState(onVisibility)
    val visible = NextWeekCourseNoticeContent(repo, date, canShow)
    // SideEffect runs after every successful composition, so the caller learns each change in
    // visibility.
    SideEffect { latestVisibility.value(visible) }
    // Keyed on Unit, this reports false once, when the notice leaves composition, so the caller is
    // not left believing a dialog is still up.
    DisposableEffect(Unit) { onDispose { latestVisibility.value(false) } }
}

@Composable
private fun NextWeekCourseNoticeContent(
    repo: CampusRepository,
    date: LocalDate,
    canShow: Boolean
): Boolean {
    val prefs = repo.preferences
    // Only a saved, still-valid semester can anchor the current week.
    val semester = if (prefs.semesterConfirmed) {
        runCatching { LocalDate.parse(prefs.semester) }.getOrNull()
    } else {
        null
    }
    // Nothing is read or shown unless it is Saturday or Sunday, data has loaded, onboarding has
    // reached step 6, a confirmed semester parses, and no storage error is pending.
    if (!repo.loaded || prefs.onboardingStep < 6 || semester == null ||
        repo.storageError.isNotBlank() || date.dayOfWeek !in listOf(DayOfWeek.SATURDAY, DayOfWeek.SUNDAY)
    ) {
        return false
    }
    // ISO weeks start on Monday, so on a Saturday with(MONDAY) moves back five days and
    // plusWeeks(1) lands two days after that Saturday; on a Sunday it lands one day later.
    val nextMonday = date.with(DayOfWeek.MONDAY).plusWeeks(1)
    // The marker key scopes seen and decided state to account, term, semester start and target
    // week, so a new week or a switched account starts from a fresh record; a missing term leaves
    // an empty segment.
    val key = "new-courses:${prefs.activeAccount}:${repo.activeTerm?.key.orEmpty()}:" +
        "$semester:$nextMonday"
    // The lists are recomputed only when courses, date or semester change; earlier is derived from
    // starting, so starting is one of its keys.
    val starting = remember(repo.courses, date, semester) {
        NextWeekCourses.starting(repo.courses, date, semester)
    }
    val earlier = remember(starting, repo.courses, semester) {
        NextWeekCourses.earlier(starting, repo.courses, semester)
    }
    // Keyed on key, so a record or saving flag belonging to another week or account is dropped at
    // once and not shown while the reload runs.
    val record = remember(key) { mutableStateOf<NoticeRecord?>(null) }
    val saving = remember(key) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Reloads when the key or repo.resumeTick changes. Cancellation is rethrown so the effect
    // stops cleanly, and any other failure leaves the record null.
    LaunchedEffect(key, repo.resumeTick) {
        record.value = try {
            NoticeRecord.decode(repo.jobMarker(key))
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            null
        }
    }
    // No dialog appears until a record has been decoded, and a null decode result or a failed read
    // keeps the notice hidden.
    val current = record.value ?: return false
    // Hiding the dialog while saving blocks a second tap, and the follow-up dialog appears only
    // after the save settles.
    if (!canShow || saving.value) return false

    // The record is written first, and only then is record updated and after run, so a failed
    // write keeps the old record and the same dialog returns once saving resets. The early return
    // drops a save started while another is in flight.
    fun save(next: NoticeRecord, after: () -> Unit = {}) {
        if (saving.value) return
        saving.value = true
        scope.launch {
            try {
                repo.markJob(key, next.encode())
                record.value = next
                after()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                repo.tell("提醒状态保存失败，请重试")
            } finally {
                saving.value = false
            }
        }
    }

    // Moves an earlier lesson from pending to decided.
    fun finish(record: NoticeRecord, lesson: EarlierLesson): NoticeRecord =
        record.copy(
            pending = record.pending - lesson.key,
            decided = record.decided + lesson.key
        )

    // A lesson counts as new until its token is in seen. earlierTarget is the first earlier lesson
    // that is queued in pending and not yet decided.
    val unseen = starting.filterNot { current.seen.contains(it.token) }
    val earlierTarget = earlier.firstOrNull {
        current.pending.contains(it.key) && !current.decided.contains(it.key)
    }

    if (unseen.isNotEmpty()) {
        // An empty onDismissRequest means back presses and outside taps can't close this dialog.
        // Only the button marks the lessons as seen, and it queues earlier lessons that fall on
        // the same dates, unless they are already decided.
        CampusAlertDialog(
            onDismissRequest = {},
            title = { Text("下周课表有新安排") },
            text = {
                Column(
                    Modifier
                        .heightIn(max = 380.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(14.dp)
                ) {
                    Text("下周课表有新安排，记得提前准备。")
                    unseen.forEach { lesson ->
                        val course = lesson.course
                        // The stored weekRange wins. Otherwise a weeks list such as [5, 3] becomes
                        // 第3、5周, and an empty list falls back to firstWeek—lastWeek.
                        val weeks = course.weekRange.ifBlank {
                            if (course.weeks.isNotEmpty()) {
                                course.weeks.sorted().joinToString("、", prefix = "第", postfix = "周")
                            } else {
                                "第${course.firstWeek}—${course.lastWeek}周"
                            }
                        }
                        val date = lesson.date.format(DateTimeFormatter.ofPattern("M月d日 EEEE"))
                        Text(
                            buildString {
                                append(course.name).append('\n')
                                append(date).append(" · 第").append(course.firstPeriod)
                                    .append("—").append(course.lastPeriod).append("节")
                                append(" · ").append(course.start).append("—").append(course.end)
                                append('\n').append("教师：").append(course.teacher.ifBlank { "未提供" })
                                append('\n').append("地点：").append(course.room.ifBlank { "未提供" })
                                append('\n').append("开课周次：").append(weeks)
                                // weekMode 1 appends the odd-week mark, 2 the even-week mark, and
                                // any other value nothing.
                                append(when (course.weekMode) { 1 -> "（单周）"; 2 -> "（双周）"; else -> "" })
                            }
                        )
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    save(
                        current.copy(
                            seen = current.seen + unseen.map { it.token },
                            pending = current.pending + earlier
                                .filter { it.date in unseen.map { lesson -> lesson.date } &&
                                    !current.decided.contains(it.key) }
                                .map { it.key }
                        )
                    )
                }) { Text("记住啦") }
            }
        )
    } else if (earlierTarget != null) {
        val day = earlierTarget.date.format(DateTimeFormatter.ofPattern("M月d日 EEEE"))
        // Either button moves this lesson from pending to decided, and after the save the next
        // pending earlier lesson, if any, takes its place.
        CampusAlertDialog(
            onDismissRequest = {},
            title = { Text("发现更早的课程") },
            text = {
                val change = earlierTarget.previous?.let { "由 $it 提前到" } ?: "新增为"
                Text(
                    "$day 的第一节课$change ${earlierTarget.start}：${earlierTarget.name}。\n\n" +
                        "将向系统闹钟传入提前40分钟的 ${earlierTarget.alarm.toLocalTime()}，请求显示设置界面。" +
                        "部分系统可能直接创建或启用闹钟，请核对目标日期并确认，避免误设成明天或每周重复。\n\n" +
                        "如果以后在系统时钟中新建闹钟，默认时间一直停留在本次预设时间，" +
                        "可先将系统时钟应用停止运行一次，再重新打开，尝试恢复正常。"
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    val intent = Intent(AlarmClock.ACTION_SET_ALARM)
                        .putExtra(AlarmClock.EXTRA_HOUR, earlierTarget.alarm.hour)
                        .putExtra(AlarmClock.EXTRA_MINUTES, earlierTarget.alarm.minute)
                        .putExtra(AlarmClock.EXTRA_MESSAGE, "$day ${earlierTarget.name} · 课前40分钟")
                        .putExtra(AlarmClock.EXTRA_SKIP_UI, false)
                    try {
                        // The lesson is marked decided only if startActivity did not throw.
                        // Otherwise the user is told the alarm time to set by hand, and the dialog
                        // stays.
                        context.startActivity(intent)
                        save(finish(current, earlierTarget))
                    } catch (_: Exception) {
                        repo.tell("无法打开系统闹钟，请手动设置为 ${earlierTarget.alarm.toLocalTime()}")
                    }
                }) { Text("设置闹钟") }
            },
            dismissButton = {
                TextButton(onClick = {
                    save(finish(current, earlierTarget))
                }) { Text("收到了") }
            }
        )
    }
    // True exactly when one of the two dialogs was composed, which is the value
    // NextWeekCourseNotice reports as visible.
    return unseen.isNotEmpty() || earlierTarget != null
}
