package cn.lorreza.lightxgbeta.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cn.lorreza.lightxgbeta.data.CampusRepository
import cn.lorreza.lightxgbeta.domain.Course
import cn.lorreza.lightxgbeta.domain.SchoolClock
import java.time.LocalTime

// Content of the "now" screen's card: today's courses, or an empty state, and the source line.
@Composable
private fun ColumnScope.NowScreenTodayCourses(
    list: List<Course>,
    repository: CampusRepository,
    onSetupClick: () -> Unit,
    onCourseClick: (Course) -> Unit,
    now: LocalTime?,
) {
    // The count covers today's list only, not all of the repository's courses.
    Text("今日课表 · ${list.size} 门", fontWeight = FontWeight.SemiBold)
    Spacer(Modifier.height(14.dp))
    if (list.isEmpty()) {
        Text(
            if (repository.preferences.semesterConfirmed || repository.courses.isEmpty()) "今天没有安排课程" else "请先确认学期起始日期",
            style = MaterialTheme.typography.titleMedium,
        )
        // This is the exact negation of the condition above, so the "confirm the semester" prompt
        // and the setup button always appear together.
        if (!repository.preferences.semesterConfirmed && repository.courses.isNotEmpty()) {
            TextButton(onSetupClick) { Text("进入设置向导") }
        } else {
            Text("可在学业页同步或手动添加", style = MaterialTheme.typography.bodySmall)
        }
    } else {
        Column {
            list.forEach { course ->
                Row(
                    Modifier.fillMaxWidth()
                        .clickable { onCourseClick(course) }
                        .padding(vertical = 10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The fixed width keeps course names aligned across rows.
                    Column(Modifier.width(58.dp)) {
                        Text(course.start.toString(), fontWeight = FontWeight.Bold)
                        Text(course.end.toString(), style = MaterialTheme.typography.bodySmall)
                    }
                    Column(Modifier.weight(1f)) {
                        Text(course.name, fontWeight = FontWeight.Medium)
                        Text(
                            if (course.room.isBlank()) "地点未设置" else course.room,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // now must be non-null whenever the list has courses, or this throws. Only the
                    // row whose id matches the course SchoolClock picks as active gets the badge.
                    val active = SchoolClock.active(list, now!!)?.id == course.id
                    if (active) Text(
                        "上课中",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }
    // This source line shows in both the empty and the filled state. An active account of "local"
    // selects the local-timetable label.
    Text(
        "${timeLabel(repository.lastCourseUpdate)} · ${if (repository.preferences.activeAccount == "local") "本地课表" else "当前账号课表"}",
        Modifier.padding(top = 10.dp),
        style = MaterialTheme.typography.labelSmall,
    )
}
