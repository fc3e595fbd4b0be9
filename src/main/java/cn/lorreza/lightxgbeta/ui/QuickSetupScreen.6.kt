package cn.lorreza.lightxgbeta.ui

import android.content.Intent
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import cn.lorreza.lightxgbeta.data.CampusRepository
import cn.lorreza.lightxgbeta.domain.QuickSetupStep
import kotlinx.coroutines.launch

// Settings shown for the given quick setup step.
@Composable
private fun QuickSetupControls(
    step: QuickSetupStep,
    repository: CampusRepository,
    navigate: (String) -> Unit,
    system: (Intent) -> Unit
) {
    // The scope is tied to this composition, so launched refreshes are cancelled when the controls
    // leave the screen.
    val scope = rememberCoroutineScope()
    val preferences = repository.preferences
    val account = preferences.accounts.find { it.id == preferences.activeAccount }
    if (step.school) {
        // The summary shows only for a signed-in, unblocked account; otherwise the switch list and
        // login form appear. A null account, meaning no account matches activeAccount, also falls
        // through.
        if (account?.authenticated == true && !account.loginBlocked) {
            SettingsGroup("数字信工账号", "当前账号") {
                SettingRow(account.profile?.userName ?: account.username, "账号管理") {
                    navigate("accounts")
                }
            }
        } else {
            preferences.accounts.forEach { item ->
                OutlinedButton(
                    onClick = { repository.switchAccount(item) },
                    enabled = !repository.managingAccounts && item.id != preferences.activeAccount,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // listOfNotNull drops a missing profile name, giving "name · username" or just
                    // "username".
                    Text(
                        listOfNotNull(item.profile?.userName, item.username)
                            .joinToString(" · ")
                    )
                }
            }
            AccountForm(repository)
        }
        OutlinedButton(
            onClick = {
                scope.launch {
                    // The account captured at composition can be stale after the suspend call, so
                    // the active account is looked up again from current preferences.
                    if (!repository.refreshSchool()) {
                        val latest =
                            repository.preferences.accounts.find { it.id == repository.preferences.activeAccount }
                        // A missing account or one that can no longer sync is treated as needing
                        // login, and the generic message is skipped.
                        val needsLogin = latest == null || !latest.canSync
                        // The generic message is set only when the refresh left no error of its
                        // own, so a more specific error is never overwritten.
                        if (!needsLogin && repository.schoolError.isBlank()) {
                            repository.schoolError = "同步未完成，上次缓存已保留"
                        }
                    }
                }
            },
            enabled = account?.canSync == true && !repository.schoolRefreshing &&
                !repository.loginBusy && !repository.managingAccounts,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(if (repository.schoolRefreshing) "同步中" else "立即同步")
        }
        if (repository.schoolError.isNotBlank()) {
            Text(repository.schoolError, color = MaterialTheme.colorScheme.error)
        }
        Text(
            "上次同步：${timeLabel(repository.lastCourseUpdate)}；成功同步但没有课程，也不当作登录错误。",
            style = MaterialTheme.typography.bodySmall
        )
        // Keyed on the saved semester, so the draft resets whenever the stored value changes;
        // typing stays local until the save button is pressed.
        val semester = remember(preferences.semester) {
            mutableStateOf(preferences.semester)
        }
        OutlinedTextField(
            value = semester.value,
            onValueChange = { value -> semester.value = value },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("学期编号") },
            singleLine = true
        )
        Button(onClick = { repository.updateSemester(semester.value) }) {
            Text("保存学期")
        }
    }
    // These flag-driven controls sit outside the when, so a step can combine them with its own
    // controls.
    if (step.background) {
        ToggleRow(
            "允许后台更新",
            "按已有计划短暂查询，关闭时可手动刷新",
            preferences.backgroundEnabled
        ) { repository.setBackgroundEnabled(it) }
    }
    // Steps not listed add no controls of their own beyond the flag-driven ones.
    when (step) {
        QuickSetupStep.LESSONS -> {
            ToggleRow("上课提醒", "仅根据本地有效课表提醒", preferences.classNotifications) {
                repository.setClassNotifications(it)
            }
            val minutes = remember(preferences.classReminderMinutes) {
                mutableFloatStateOf(preferences.classReminderMinutes.toFloat())
            }
            Text("上课提前${minutes.floatValue.toInt()}分钟提醒 · 可选，默认15分钟")
            // Range 0..30 with 29 steps gives 31 stops (0, 1, …, 30), so the value is always a
            // whole minute and toInt() drops nothing.
            Slider(
                value = minutes.floatValue,
                onValueChange = { minutes.floatValue = it },
                valueRange = 0f..30f,
                steps = 29,
                onValueChangeFinished = {
                    repository.setClassReminderMinutes(minutes.floatValue.toInt())
                }
            )
        }

        QuickSetupStep.EXAMS -> {
            ToggleRow("考试安排提醒", "考试安排新增或变化时提醒", preferences.examNotifications) {
                repository.setExamNotifications(it)
            }
            ToggleRow(
                "成绩查询提醒（可选）",
                "首次同步不提醒历史成绩，通知中不显示分数", preferences.gradeNotifications
            ) { repository.setGradeNotifications(it) }
            Text(
                "学习通考试待办为可选扩展，不影响学校考试与成绩查询。",
                style = MaterialTheme.typography.bodySmall
            )
            // Shows the login form when no learning account exists, otherwise the account list.
            if (repository.learning.account == null) LearningAccountForm(repository)
            else LearningAccounts(repository)
        }

        QuickSetupStep.HOMEWORK -> {
            if (repository.learning.account == null) LearningAccountForm(repository)
            else LearningAccounts(repository)
            TextButton(
                onClick = { navigate("learning") },
                enabled = repository.learningLoginAvailable &&
                    repository.learning.account != null
            ) { Text("查看学习通作业") }
            if (repository.learning.busy) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                Text(repository.learning.syncStatus, style = MaterialTheme.typography.bodySmall)
            }
            ToggleRow(
                "作业到期提醒", "截止前12小时提醒；落在00:00—08:00前则提前到前一天20:00",
                preferences.homeworkNotifications
            ) { repository.setHomeworkNotifications(it) }
            Text(
                "无截止日期、已交、过期和历史作业不提醒。成功同步但没有待办，也算完成。",
                style = MaterialTheme.typography.bodySmall
            )
        }

        QuickSetupStep.ELECTRICITY -> {
            val dorm = preferences.dorm
            SettingRow("选择寝室", dorm?.label ?: "尚未选择") { navigate("electricity") }
            // Electricity and weather share repository.refreshing, so a running query of either
            // disables both buttons.
            Button(
                onClick = { scope.launch { repository.refreshElectricity() } },
                enabled = preferences.dorm != null && !repository.refreshing
            ) { Text(if (repository.refreshing) "查询中" else "立即查询") }
            repository.electricity?.let { reading ->
                val text =
                    preferences.dorm?.label.orEmpty() + "\n账户余额：" + (reading.balance?.let { "%.2f元".format(it) }
                        ?: "暂无") + "\n更新于 " + timeLabel(reading.updated)
                Text(text)
            }
            if (repository.electricityError.isNotBlank()) {
                Text(repository.electricityError, color = MaterialTheme.colorScheme.error)
            }
            Text("请核对所选寝室和查询结果。", style = MaterialTheme.typography.bodySmall)
            ToggleRow(
                "电费提醒",
                "成功查询后余额不足10元时提醒，同日去重",
                preferences.electricityNotifications
            ) { repository.setElectricityNotifications(it) }
            TextButton(onClick = { navigate("electricity") }, enabled = false) { Text("重新选择寝室") }
        }

        QuickSetupStep.LAUNDRY -> {
            ToggleRow(
                "洗衣提醒", "今日晴或多云，未来两天有雨，空课时段提醒；每天最多一次",
                preferences.laundryNotifications
            ) { repository.setLaundryNotifications(it) }
        }

        QuickSetupStep.WEATHER -> {
            ToggleRow(
                "天气提醒", "课前带伞与明显温差提醒共用此开关",
                preferences.weatherNotifications
            ) { repository.setWeatherNotifications(it) }
        }

        QuickSetupStep.UPDATES -> {
            Text(
                "只保存更新偏好；不会自动下载APK或触发测速。安装来源授权留到实际安装时处理。",
                style = MaterialTheme.typography.bodySmall
            )
            UpdatePanel(repository)
        }

        QuickSetupStep.AI -> {
            KeyPanel(repository, system, "ai")
            Text(
                "测试对话为可选操作，会按API用量计费；向导不会自动发送消息。没有学校课表也能正常聊天。",
                style = MaterialTheme.typography.bodySmall
            )
            // A new chat needs a non-blank key; the wizard itself never sends a message.
            TextButton(
                onClick = { navigate("chat?new=1") },
                enabled = preferences.deepSeekKey.isNotBlank()
            ) { Text("新建测试对话") }
            TextButton(onClick = { navigate("chat") }, enabled = false) { Text("继续上次对话") }
        }

        QuickSetupStep.DISPLAY -> {
            Text("以下均为可选项，保留默认设置也能直接下一步。")
            DisplayPanel(repository, navigate)
        }

        QuickSetupStep.LIFE -> {
            Text("以下均为可选项，无需为完成向导而修改。")
            SettingRow("今天吃什么", "筛选餐次、位置、预算和口味，再抽选商家或菜品") {
                navigate("life?feature=eat")
            }
            SettingRow("生活功能管理", "固定、移除、恢复和排序常用功能") {
                navigate("workspace?pick=1")
            }
            SettingRow("快捷键动作", "选择应用时才读取可启动应用列表") { navigate("workspace") }
            TextButton(onClick = { navigate("updates") }, enabled = false) { Text("更多功能") }
            Text("外部应用未安装会提示，不阻止完成这一页。", style = MaterialTheme.typography.bodySmall)
        }

        else -> Unit
    }
    // Placed after the step-specific controls, so a step with the weather flag shows them below
    // its own settings.
    if (step.weather) {
        KeyPanel(repository, system, "weather")
        Button(
            onClick = {
                scope.launch { repository.refreshWeather() }
            },
            enabled = preferences.amapKey.isNotBlank() && !repository.refreshing
        ) { Text(if (repository.refreshing) "查询中" else "刷新到今日") }
        repository.weather?.let { weather ->
            Text(
                "${weather.city} · ${weather.description} · ${weather.temperature}℃",
                style = MaterialTheme.typography.bodyMedium
            )
        }
        if (repository.weatherError.isNotBlank()) {
            Text(repository.weatherError, color = MaterialTheme.colorScheme.error)
        }
    }
    // The login-expiry toggle appears only on the three steps that sync with the school account.
    if (step in setOf(
            QuickSetupStep.LESSONS,
            QuickSetupStep.EXAMS,
            QuickSetupStep.HOMEWORK
        )
    ) {
        ToggleRow(
            "登录失效提醒",
            "学校明确返回登录失效时提示处理",
            preferences.loginNotifications
        ) { repository.setLoginNotifications(it) }
    }
}
