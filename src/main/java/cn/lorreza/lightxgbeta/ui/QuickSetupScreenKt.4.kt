package cn.lorreza.lightxgbeta.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import cn.lorreza.lightxgbeta.data.CampusRepository
import cn.lorreza.lightxgbeta.domain.Preferences
import cn.lorreza.lightxgbeta.domain.SchoolAccount
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun quickSetupControlsLambda179(account: SchoolAccount, function: (String) -> Unit, it: ColumnScope) {
  // Usernames longer than four characters keep their first two and last two characters, e.g.
  // "20231234" becomes "20••••34". Four or fewer show only the mask, since two plus two would
  // reveal every character.
  val maskedStudentId = if (account.username.length > 4) "${account.username.take(2)}••••${account.username.takeLast(2)}" else "••••"
  Text(maskedStudentId, style = MaterialTheme.typography.titleMedium)
  Text("已登录 · 使用现有账号和课表缓存", style = MaterialTheme.typography.bodySmall)
  TextButton(onClick = { quickSetupControlsLambda179Lambda178Lambda177(function) }) { Text("打开账号管理") }
}

private fun quickSetupControlsLambda179Lambda178Lambda177(function: (String) -> Unit) {
  // Route strings use a "settings:" prefix for settings sub-pages. Other destinations are bare
  // names.
  function.invoke("settings:accounts")
}

private fun quickSetupControlsLambda183Lambda181Lambda180(repository: CampusRepository, account: SchoolAccount) {
  repository.switchAccount(account.id)
}

@Composable
private fun quickSetupControlsLambda183Lambda182(account: SchoolAccount, it: RowScope) {
  // Shows the first two and last two characters around a fixed mask, e.g. "20231234" becomes
  // "20••••34".
  val maskedStudentId2 = "${account.username.take(2)}••••${account.username.takeLast(2)}"
  Text("使用已保存账号 $maskedStudentId2")
}

private fun quickSetupControlsLambda185Lambda184(scope: CoroutineScope, repository: CampusRepository) {
  scope.launch(block = QuickSetupControls3Launch1(repository))
}

@Composable
private fun quickSetupControlsLambda186(repository: CampusRepository, it: RowScope) {
  // The label follows repository.schoolRefreshing and shows the in-progress text while that flag
  // is set.
  Text(if (repository.schoolRefreshing) {
                        "正在同步课表…"
                    } else {
                        "同步本学期课表"
                    })
}

/**
 * Reads the state at call time, so the save action uses whatever text was last entered.
 */
private fun quickSetupControlsLambda188(`semesterFirstWeekDate$delegate`: MutableState<String>): String = `semesterFirstWeekDate$delegate`.value

private fun quickSetupControlsLambda191Lambda190(`semesterFirstWeekDate$delegate`: MutableState<String>, it: String) {
  quickSetupControlsLambda189(`semesterFirstWeekDate$delegate`, it)
}

private fun quickSetupControlsLambda195Lambda194(repository: CampusRepository, `semesterFirstWeekDate$delegate`: MutableState<String>) {
  // LocalDate.parse accepts only ISO text in YYYY-MM-DD form. The parsed value serves only as a
  // check; the raw text is what gets stored. On failure the preferences stay unchanged and the
  // user is told the expected format.
  runCatching { LocalDate.parse(quickSetupControlsLambda188(`semesterFirstWeekDate$delegate`)) }
                                            .onSuccess { date ->
                                                repository.update { p ->
                                                    p.copy(
                                                        semesterFirstWeekDate = quickSetupControlsLambda188(`semesterFirstWeekDate$delegate`),
                                                        semesterFirstWeekDateCustom = true,
                                                    )
                                                }
                                            }
                                            .onFailure {
                                                    repository.tell("日期格式不正确，请使用YYYY-MM-DD")
                                                }
}

/**
 * This is the same transform as the save action: it stores the entered text as-is and sets the
 * custom flag.
 */
private fun quickSetupControlsLambda195Lambda194Lambda193(`semesterFirstWeekDate$delegate`: MutableState<String>, it: Preferences): Preferences = it.copy(semesterFirstWeekDate = quickSetupControlsLambda188(`semesterFirstWeekDate$delegate`), semesterFirstWeekDateCustom = true)

private fun quickSetupControlsLambda198Lambda197(repository: CampusRepository, it: Boolean) {
  // Each toggle copies the current preferences and changes one field, so every other setting keeps
  // its value.
  repository.update { p -> p.copy(autoSyncOnOpen = it) }
}

private fun quickSetupControlsLambda198Lambda197Lambda196(it: Boolean, p: Preferences): Preferences = p.copy(autoSyncOnOpen = it)

private fun quickSetupControlsLambda201Lambda200(repository: CampusRepository, it: Boolean) {
  repository.update { p -> p.copy(autoSyncAcademicOnOpen = it) }
}

private fun quickSetupControlsLambda201Lambda200Lambda199(it: Boolean, p: Preferences): Preferences = p.copy(autoSyncAcademicOnOpen = it)

private fun quickSetupControlsLambda203(`reminderLeadMinutes$delegate`: MutableFloatState): Float = `reminderLeadMinutes$delegate`.floatValue

private fun quickSetupControlsLambda206Lambda205(`reminderLeadMinutes$delegate`: MutableFloatState, it: Float) {
  quickSetupControlsLambda204(`reminderLeadMinutes$delegate`, it)
}

private fun quickSetupControlsLambda209Lambda208(repository: CampusRepository, `reminderLeadMinutes$delegate`: MutableFloatState) {
  // toInt truncates the float toward zero, e.g. 14.7 becomes 14 minutes.
  repository.update { p -> p.copy(reminderLeadMinutes = quickSetupControlsLambda203(`reminderLeadMinutes$delegate`).toInt()) }
}

private fun quickSetupControlsLambda209Lambda208Lambda207(`reminderLeadMinutes$delegate`: MutableFloatState, it: Preferences): Preferences = it.copy(reminderLeadMinutes = quickSetupControlsLambda203(`reminderLeadMinutes$delegate`).toInt())

private fun quickSetupControlsLambda212Lambda211(repository: CampusRepository, it: Boolean) {
  repository.update { p -> p.copy(courseColorMode = it) }
}

private fun quickSetupControlsLambda212Lambda211Lambda210(it: Boolean, p: Preferences): Preferences = p.copy(courseColorMode = it)

private fun quickSetupControlsLambda215Lambda214(repository: CampusRepository, it: Boolean) {
  repository.update { p -> p.copy(hideDoneCourses = it) }
}

private fun quickSetupControlsLambda215Lambda214Lambda213(it: Boolean, p: Preferences): Preferences = p.copy(hideDoneCourses = it)

private fun quickSetupControlsLambda218Lambda217(repository: CampusRepository, it: Boolean) {
  repository.update { p -> p.copy(defaultScheduleYear = it) }
}

private fun quickSetupControlsLambda218Lambda217Lambda216(it: Boolean, p: Preferences): Preferences = p.copy(defaultScheduleYear = it)

private fun quickSetupControlsLambda220Lambda219(function: (String) -> Unit) {
  function.invoke("learning")
}

private fun quickSetupControlsLambda223Lambda222(repository: CampusRepository, it: Boolean) {
  repository.update { p -> p.copy(autoRefreshBalance = it) }
}

private fun quickSetupControlsLambda223Lambda222Lambda221(it: Boolean, p: Preferences): Preferences = p.copy(autoRefreshBalance = it)

private fun quickSetupControlsLambda226Lambda225(repository: CampusRepository, it: Boolean) {
  repository.update { p -> p.copy(refreshBalanceOnWidgetRefresh = it) }
}

private fun quickSetupControlsLambda226Lambda225Lambda224(it: Boolean, p: Preferences): Preferences = p.copy(refreshBalanceOnWidgetRefresh = it)

private fun quickSetupControlsLambda228Lambda227(function: (String) -> Unit) {
  function.invoke("dorm")
}

private fun quickSetupControlsLambda230Lambda229(scope: CoroutineScope, repository: CampusRepository) {
  scope.launch(block = QuickSetupControls18Launch1(repository))
}

@Composable
private fun quickSetupControlsLambda231(repository: CampusRepository, it: RowScope) {
  // This label follows repository.refreshing, not schoolRefreshing.
  Text(if (repository.refreshing) {
                    "正在查询…"
                } else {
                    "查询寝室用电"
                })
}

private fun quickSetupControlsLambda236Lambda235(repository: CampusRepository, it: Boolean) {
  repository.update { p -> p.copy(scheduleReminderEnabled = it) }
}

private fun quickSetupControlsLambda236Lambda235Lambda234(it: Boolean, p: Preferences): Preferences = p.copy(scheduleReminderEnabled = it)

private fun quickSetupControlsLambda238Lambda237(function: (String) -> Unit) {
  function.invoke("electricity")
}

private fun quickSetupControlsLambda240Lambda239(function: (String) -> Unit) {
  function.invoke("food")
}

private fun quickSetupControlsLambda242Lambda241(function: (String) -> Unit) {
  function.invoke("features")
}

private fun quickSetupControlsLambda244Lambda243(function: (String) -> Unit) {
  function.invoke("settings:shortcuts")
}

private fun quickSetupControlsLambda246Lambda245(function: (String) -> Unit) {
  function.invoke("settings:links")
}

private fun quickSetupControlsLambda248Lambda247(function: (String) -> Unit) {
  function.invoke("ai")
}

private fun quickSetupControlsLambda250Lambda249(function: (String) -> Unit) {
  function.invoke("settings:shortcuts")
}

private fun quickSetupControlsLambda252Lambda251(scope: CoroutineScope, repository: CampusRepository) {
  scope.launch(block = QuickSetupControls29Launch1(repository))
}
