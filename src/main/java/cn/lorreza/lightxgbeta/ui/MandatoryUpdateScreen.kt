/*
 * A full-screen gate shown while a release must be installed: it shows the target version, the
 * policy reason and the changelog, and it lets the user pick and store a download source. Three
 * actions follow from it: start the update, check again whether the restriction still applies, or
 * quit. The source choice is read from AppPreferences once, when the screen first composes. Each
 * chip tap writes the new choice back, so the screen's state and the stored preference stay in
 * step. A re-check runs MandatoryUpdates.check in a coroutine scoped to this composition, then
 * reads MandatoryUpdates.required to pick its message.
 */
package cn.lorreza.lightxgbeta.ui

import android.app.Activity
import android.content.Context
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import cn.lorreza.lightxgbeta.update.AppPreferences
import cn.lorreza.lightxgbeta.update.AppUpdateManager
import cn.lorreza.lightxgbeta.update.AppUpdateUi
import cn.lorreza.lightxgbeta.update.MandatoryUpdates
import cn.lorreza.lightxgbeta.update.UpdateSourceMode
import kotlinx.coroutines.launch

@Composable
fun MandatoryUpdateScreen(info: AppUpdateManager.ReleaseInfo) {
    val context = LocalContext.current
    // Without an Activity the screen renders nothing, since quitting and both update calls need
    // one.
    val activity = context as? Activity ?: return
    val scope = rememberCoroutineScope()
    // While a check is running this flag disables the re-check button, so repeated taps cannot
    // start overlapping checks.
    var checking by remember { mutableStateOf(false) }
    // remember keeps the first value read, so a change to the stored mode made elsewhere is not
    // shown until this composable leaves composition and comes back.
    var updateSourceMode by remember { mutableStateOf(AppPreferences.getUpdateSourceMode(context)) }

    // Back leaves the app instead of reaching the blocked content.
    BackHandler { activity.finishAndRemoveTask() }
    Surface(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize().systemBarsPadding().padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // A weight of 1 gives this scrolling column all the height left after the buttons, so
            // a long changelog scrolls and the actions stay on screen.
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Text("需要更新才能继续使用", style = MaterialTheme.typography.headlineSmall)
                Text("可更新至 ${info.versionName}", style = MaterialTheme.typography.titleMedium)
                // A missing policy or reason shows an empty line instead of failing.
                Text(info.policy?.reason.orEmpty())
                Text("更新完成前无法使用 App。取消下载或安装后，你仍可以回到这里重试。")
                Text("下载来源", style = MaterialTheme.typography.titleSmall)
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    // One equal-width chip per enum entry; the chip whose mode equals the
                    // remembered mode is shown selected.
                    UpdateSourceMode.entries.forEach { mode ->
                        FilterChip(
                            selected = updateSourceMode == mode,
                            onClick = { updateSourceMode = mode; AppPreferences.setUpdateSourceMode(context, mode) },
                            label = { Text(mode.label) },
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
                Text(info.changelog)
            }
            Button(
                onClick = { AppUpdateUi.updateRequired(activity, info) },
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            ) { Text(UpdateUiText.UpdateNow) }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                // Same call as the main button, with an extra true argument.
                TextButton(onClick = { AppUpdateUi.updateRequired(activity, info, true) }) {
                    Text(UpdateUiText.UseDirect)
                }
                TextButton(
                    onClick = {
                        checking = true
                        scope.launch {
                            try {
                                // The result only tells whether the check completed; whether the
                                // restriction is gone is read from required afterwards. For
                                // example, false gives the retry-later message whatever required
                                // holds, while true with required null gives the lifted message.
                                val Checked = MandatoryUpdates.check(activity.applicationContext, true)
                                val message = when {
                                    !Checked -> "暂时无法检查更新，请稍后重试"
                                    MandatoryUpdates.required.value == null -> "已解除更新限制"
                                    else -> "已检查，请完成更新"
                                }
                                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                            } finally {
                                // Running in finally resets the flag even if check throws or the
                                // scope is cancelled, so the button cannot stay disabled.
                                checking = false
                            }
                        }
                    },
                    enabled = !checking,
                ) { Text(if (checking) "检查中…" else "重新检查") }
                // Ends the activity and removes its task, the same as Back.
                TextButton(onClick = { activity.finishAndRemoveTask() }) { Text("退出") }
            }
        }
    }
}

/**
 * Labels for the two buttons that start an update.
 */
internal object UpdateUiText {
    const val UpdateNow = "立即更新"
    const val UseDirect = "浏览器下载"
}
