/*
 * Shows a text button that calls onboardingLambda381Lambda380Lambda379 with the context on click,
 * and is disabled whenever isAccepting(accepting) returns true.
 */
package cn.lorreza.lightxgbeta.ui

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// 声明对话框中的按钮，提交期间不可用
@Composable
fun disclaimerLinkButton(context: Context, accepting: MutableState<Boolean>) {
    // The click handler is remembered by context, so it is rebuilt only when the context changes.
    TextButton(
        onClick = remember(context) {
            {
                onboardingLambda381Lambda380Lambda379(context)
            }
        },
        enabled = !isAccepting(accepting)
    ) {
        Text("查看详情")
    }
}
