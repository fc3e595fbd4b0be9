package cn.lorreza.lightxgbeta.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import cn.lorreza.lightxgbeta.update.AnnouncementButton

private fun currentStep(state: MutableState<Int?>): Int? = state.value

private fun simulateAction(context: Context, message: String) {
    // Only shows a short toast. No real action runs here.
    Toast.makeText(context, "模拟：$message（未执行真实操作）", Toast.LENGTH_SHORT).show()
}

@Composable
fun ColumnScope.stepRow(title: String, step: Int, stepState: MutableState<Int?>) {
    SettingRow(
        title = title,
        onClick = { nextStep(step, stepState) }
    )
}

fun nextStep(current: Int, stepState: MutableState<Int?>) {
    // Advances by one, so a row for step 3 sets 4.
    setStep(stepState, current + 1)
}

@Composable
fun ColumnScope.numberedStepRow(step: Int, title: String, stepState: MutableState<Int?>) {
    SettingRow(
        title = "第${step + 1}步 · $title",
        onClick = { stepPlus100(step, stepState) }
    )
}

fun stepPlus100(step: Int, stepState: MutableState<Int?>) {
    // Offsets by 100, so step 2 stores 102, while the row label shows the same step as "第3步".
    setStep(stepState, step + 100)
}

@Composable
fun simulateSearchButton(context: Context) {
    TextButton(onClick = { openSearchTutorial(context) }) {
        Text("App")
    }
}

fun openSearchTutorial(context: Context) {
    simulateAction(context, "搜索小米手机的小组件教程")
}

private fun closeDialog(stepState: MutableState<Int?>) {
    setStep(stepState, null)
}

private fun runAction(context: Context, stepState: MutableState<Int?>, message: String) {
    // The toast is shown before the step is cleared, so every caller reports the simulated action
    // and then sets the step to null.
    simulateAction(context, message)
    closeDialog(stepState)
}

fun selectStep(stepState: MutableState<Int?>, step: Int) {
    setStep(stepState, step)
}

fun selectStepFromList(stepState: MutableState<Int?>, step: Int) {
    setStep(stepState, step)
}

fun openGithub(context: Context, stepState: MutableState<Int?>) {
    runAction(context, stepState, "打开示例工作室 GitHub 主页")
}

fun openFeedback(context: Context) {
    simulateAction(context, "打开反馈页面")
}

// Always reports the click as handled.
fun clearAppData(context: Context, stepState: MutableState<Int?>): Boolean {
    runAction(context, stepState, "清除应用数据")
    return true
}

fun agreeAndContinue(context: Context, stepState: MutableState<Int?>) {
    runAction(context, stepState, "同意声明并继续引导")
}

fun goToStepSeven(stepState: MutableState<Int?>) {
    setStep(stepState, 7)
}

fun addWidget(context: Context, stepState: MutableState<Int?>) {
    runAction(context, stepState, "添加桌面小组件")
}

fun onAnnouncementClick(context: Context, stepState: MutableState<Int?>, button: AnnouncementButton) {
    // The button text doubles as the toast message.
    runAction(context, stepState, button.text)
}

fun noop() {
    return
}
