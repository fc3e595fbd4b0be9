/*
 * Shows at most one of two learning-platform dialogs. The consent dialog takes priority and
 * returns early, so the verification dialog can only appear once no consent is pending. The
 * verification dialog launches LearningVerificationActivity for the pending request and posts a
 * message when that activity reports RESULT_OK.
 */
package cn.lorreza.lightxgbeta.ui

import android.app.Activity
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import cn.lorreza.lightxgbeta.data.CampusRepository
import cn.lorreza.lightxgbeta.navigation.LearningVerificationActivity

/**
 * 学习通的两个全局提示：登录前的协议确认，以及需要在官方网页完成登录或验证时打开验证页。
 */
@Composable
fun LearningVerificationPrompt(repository: CampusRepository) {
    val learning = repository.learning
    val context = LocalContext.current
    // Any result other than RESULT_OK is ignored here; the request stays in learning.verification.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) repository.tell("学习通登录已确认，正在同步待办")
    }
    // Dismissing the consent dialog from outside counts as refusal, the same as the decline
    // button.
    if (learning.consentPending) {
        CampusAlertDialog(
            onDismissRequest = { learning.answerConsent(false) },
            title = { Text("登录学习通前请确认") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text("继续登录需要你阅读并同意学习通的以下协议。账号密码用于在官方网页中登录，并加密保存在本机。")
                    // The agreement titles are plain coloured text here; no click handler is
                    // attached to them.
                    listOf("《学习通隐私政策》", "《学习通用户协议》").forEach {
                        Text(it, Modifier.padding(vertical = 4.dp), color = MaterialTheme.colorScheme.primary)
                    }
                    Text("同意后会记住你的选择，以后登录默认勾选官网协议框，不再重复询问。", style = MaterialTheme.typography.bodySmall)
                }
            },
            confirmButton = { TextButton(onClick = { learning.answerConsent(true) }) { Text("同意继续") } },
            dismissButton = { TextButton(onClick = { learning.answerConsent(false) }) { Text("不同意") } },
        )
        return
    }
    // Without a pending verification request nothing is shown.
    val request = learning.verification ?: return
    // "稍后" hides this request only; a new verification request shows the prompt again.
    var postponed by remember(request) { mutableStateOf(false) }
    if (postponed) return
    // Dismissing by tapping outside or pressing back postpones in the same way as the later
    // button.
    CampusAlertDialog(
        onDismissRequest = { postponed = true },
        title = { Text("学习通需要人工访问验证") },
        text = { Text("学习通要求在官方网页中完成登录或验证。App 会自动填写已保存的账号密码，请完成官网剩余步骤。") },
        confirmButton = {
            TextButton(onClick = {
                postponed = true
                launcher.launch(
                    Intent(context, LearningVerificationActivity::class.java)
                        .putExtra("account", request.account)
                        .putExtra("url", request.url)
                )
            }) { Text("重新登录 / 验证") }
        },
        dismissButton = { TextButton(onClick = { postponed = true }) { Text("稍后") } },
    )
}
