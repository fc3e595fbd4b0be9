package cn.lorreza.lightxgbeta.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val nextWeekCourseTitle: @Composable () -> Unit = { Text("下周有新课程开设") }
/**
 * The RowScope receiver means these button labels can only be invoked inside a Row scope.
 */
val confirmButton: @Composable RowScope.() -> Unit = { Text("好的，我知道了") }
val alarmPrompt: @Composable () -> Unit = { Text("要不要设一个闹钟？") }
val okButton: @Composable RowScope.() -> Unit = { Text("好的") }
val dismissButton: @Composable RowScope.() -> Unit = { Text("不用了") }
