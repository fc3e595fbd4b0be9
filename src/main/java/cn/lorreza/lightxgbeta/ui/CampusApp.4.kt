package cn.lorreza.lightxgbeta.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp
import cn.lorreza.lightxgbeta.data.CampusRepository
import cn.lorreza.lightxgbeta.domain.Course
import cn.lorreza.lightxgbeta.update.AppUpdateUi

// Lists the courses that only appear in the downloaded data and those that only appear in the current timetable.
@Composable
private fun courseDifferences(repository: CampusRepository) {
    // The height cap and scrolling keep a long list of differences from growing the content
    // without limit.
    Column(Modifier.heightIn(max = 300.dp).verticalScroll(rememberScrollState()), Arrangement.Top, Alignment.Start) {
        Text("下载数据与手动编辑不同，选择前不会覆盖。")
        (repository.pendingCourses ?: emptyList()).filter { it !in repository.courses }.forEach {
            Text("学校：${it.name} 周${it.weekday} 第${it.firstPeriod}—${it.lastPeriod}节 ${it.room}", Modifier.padding(top = 8.dp))
        }
        // With no pending download, every current course is listed as differing.
        repository.courses.filter { it !in (repository.pendingCourses ?: emptyList()) }.forEach {
            Text("当前：${it.name} 周${it.weekday} 第${it.firstPeriod}—${it.lastPeriod}节 ${it.room}", Modifier.padding(top = 8.dp))
        }
    }
}
@Composable
private fun resolveKeepPendingButton(repository: CampusRepository) = TextButton(onClick = { repository.resolveCourseConflict(true) }) { Text("保留下载") }
@Composable
private fun resolveKeepCurrentButton(repository: CampusRepository) = TextButton(onClick = { repository.resolveCourseConflict(false) }) { Text("保留手动") }
private fun isBlockingState(state: MutableState<Boolean>) = state.value
private fun setBlockingState(state: MutableState<Boolean>, blocking: Boolean) { state.value = blocking }
// Announcements stay blocked while an offset is set, an update blocks, or another announcement is shown.
private fun updateAnnouncementBlocking(updateBlocking: Boolean, controller: AnnouncementController, exitState: MutableState<Offset?>) { AppUpdateUi.setAnnouncementBlocking(exitState.value != null || updateBlocking || controller.shown != null) }
private fun forwardFlag(state: MutableState<Boolean>, value: Boolean) = setBlockingState(state, value)
private fun emptyAction() {}
@Composable
private fun storageErrorText(repository: CampusRepository) = Text(repository.storageError)
@Composable
private fun confirmFlagButton(state: MutableState<Boolean>) = TextButton(onClick = { state.value = true }) { Text("确认") }
/**
 * Returns each field to its empty value: no course under review, widget course 0, no reminder
 * minutes and a blank draft.
 */
private fun resetCampusState(deadlineToReview: MutableState<Course?>, homeWidgetCourse: MutableIntState, courseReminderMinutes: MutableState<List<String>>, courseReminderDraft: MutableState<String>) { deadlineToReview.value = null; homeWidgetCourse.intValue = 0; courseReminderMinutes.value = emptyList(); courseReminderDraft.value = "" }
private fun clearOffset(state: MutableState<Offset?>) { state.value = null }
