package cn.lorreza.lightxgbeta.ui

import android.view.HapticFeedbackConstants
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import cn.lorreza.lightxgbeta.data.CampusRepository
import cn.lorreza.lightxgbeta.navigation.CampusFeature

// Feature list grouped into custom and built-in sections, plus the AppLink dialogs.
@Composable
fun FeatureManager(repo: CampusRepository, navigate: (String) -> Unit) {
    val config = life(repo.preferences)
    val context = LocalContext.current
    val view = LocalView.current
    var showDialog by remember { mutableStateOf(false) }
    // Input is kept at this level and only set by the field, so cancelled text is still there when
    // the dialog reopens.
    var input by remember { mutableStateOf("") }
    var pending by remember { mutableStateOf<List<CampusFeature>?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    val scroll = rememberScrollState()
    Column(Modifier.fillMaxSize().verticalScroll(scroll), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Title("功能管理", actions = { featureManagerActions(config, navigate) })
        if (config.enabled) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min)
            ) {
                // The row measures at IntrinsicSize.Min, so fillMaxHeight makes both buttons as
                // tall as the taller one when a label wraps to a second line.
                OutlinedButton({ showDialog = true }, Modifier.weight(1f).fillMaxHeight()) { outlinedButtonLabel() }
                FilledTonalButton({ navigate("") }, Modifier.weight(1f).fillMaxHeight()) { filledTonalButtonLabel() }
            }
        }
        // The custom group is listed only when config.enabled, but the built-in group is always
        // listed. A feature goes to the custom group exactly when its id starts with "custom:", so
        // each available feature lands in one group only.
        buildList {
            if (config.enabled) add("自定义 AppLink" to config.available().filter { it.id.startsWith("custom:") })
            add("内置功能" to config.available().filterNot { it.id.startsWith("custom:") })
        }.forEachIndexed { index, (groupTitle, features) ->
            if (index > 0) HorizontalDivider(Modifier.padding(vertical = 6.dp), color = MaterialTheme.colorScheme.onSurface.copy(.12f))
            Text("$groupTitle（${features.size}）", style = MaterialTheme.typography.titleMedium)
            if (groupTitle == "自定义 AppLink") Text("长按选项即可复制可分享的 JSON。", style = MaterialTheme.typography.bodySmall)
            // An empty group still shows its title with a count of 0, plus a placeholder frame,
            // instead of disappearing.
            if (features.isEmpty()) SettingsFrame { emptyGroupContent() }
            features.forEach { feature ->
                key(feature.id) {
                    // Only custom rows get the long-press gesture that copies the feature.
                    val customRow = feature.id.startsWith("custom:")
                    // The key(feature.id) wrapper keeps each row's state tied to its feature when
                    // the list changes order or items are removed.
                    Box(
                        Modifier.fillMaxWidth().then(
                            if (customRow)
                                Modifier
                                    .pointerInput(feature.id) {
                                        // Keying pointerInput on feature.id restarts the gesture
                                        // detector if the row is reused for another feature, so a
                                        // long press never copies the old one.
                                        detectTapGestures(onLongPress = {
                                            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                                            copyFeature(repo, context, feature)
                                        })
                                    }
                                    .semantics { featureRowSemantics(feature, repo, context, this) }
                            else Modifier
                        )
                    ) {
                        // Rows report text through this callback, and setting message opens the
                        // message dialog below.
                        SettingsFrame { featureRowContent(customRow, feature, repo, config, navigate, context) { message = it } }
                    }
                }
            }
        }
    }
    if (showDialog) CampusAlertDialog(
        { showDialog = false },
        { Text("自定义 AppLink") },
        { customLinkInput(input) { input = it } },
        { customLinkConfirm(config, repo, input) { pending = it; showDialog = false } },
        { TextButton({ showDialog = false }) { Text("取消") } }
    )
    // Confirm and dismiss both clear pending and showDialog, so neither dialog stays open
    // afterwards.
    pending?.let { features ->
        CampusAlertDialog(
            { pending = null },
            { pendingDialogTitle() },
            { pendingDialogText(features) },
            { pendingDialogConfirm(repo, features) { pending = null; showDialog = false } },
            { pendingDialogDismiss(repo, features) { pending = null; showDialog = false } }
        )
    }
    message?.let { text ->
        CampusAlertDialog(
            { message = null },
            { messageDialogTitle() },
            { messageDialogText() },
            { messageDialogConfirm(repo, text) { message = null } },
            { messageDialogDismiss { message = null } }
        )
    }
}

@Composable
private fun outlinedButtonLabel() {
    Text("自定义 AppLink", textAlign = TextAlign.Center, maxLines = 2)
}

@Composable
private fun filledTonalButtonLabel() {
    Text("手动排序", textAlign = TextAlign.Center, maxLines = 2)
}
