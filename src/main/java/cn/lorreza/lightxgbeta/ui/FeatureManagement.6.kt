package cn.lorreza.lightxgbeta.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.unit.dp

import cn.lorreza.lightxgbeta.data.CampusRepository
import cn.lorreza.lightxgbeta.navigation.CampusFeature

import org.json.JSONArray
import org.json.JSONObject

private fun readFlag(state: MutableState<Boolean>) = state.value
private inline fun writeFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private inline fun readText(state: MutableState<String>) = state.value
private inline fun readFeatures(state: MutableState<List<CampusFeature>>) = state.value
private inline fun readQuery(state: MutableState<String>) = state.value

private fun copyFeature(repository: CampusRepository, context: android.content.Context, feature: CampusFeature) {
    val config = life(repository.preferences)
    if (!config.enabled) { repository.tell("自建 AppLink 功能已关闭"); return }
    // Looks the feature up again by id in freshly read config, so a row drawn from stale state
    // copies the saved version; if it is gone, nothing is copied.
    val latest = config.custom.firstOrNull { it.id == feature.id } ?: run { repository.tell("功能已删除"); return }
    val payload = JSONObject()
        .put("format", "lightxg-applinks")
        .put("version", 1)
        .put("items", JSONArray().put(featureJson(latest).apply { remove("id") }))
        .toString(2)
    // Any exception from the clipboard service or setPrimaryClip is reported to the user instead
    // of propagating.
    runCatching { context.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("LightXG AppLink", payload)) }
        .onSuccess { repository.tell("已复制分享 JSON") }
        .onFailure { repository.tell("复制失败，请稍后重试") }
}

// Merges imported features into the custom list, skipping duplicates by package and link.
private fun accept(repository: CampusRepository, features: MutableState<List<CampusFeature>>, showImport: MutableState<Boolean>, incoming: List<CampusFeature>) {
    changeLife(repository) { life ->
        val current = LifeConfig(life).custom
        // Duplicates are keyed by the (packageName, link) pair, against the saved list and within
        // the import itself. Example: saved (a,x); incoming (a,x),(b,y),(b,y) gives 1 added.
        val existing = current.mapTo(HashSet()) { it.packageName to it.link }
        val imported = incoming
            .distinctBy { it.packageName to it.link }
            .filterNot { existing.contains(it.packageName to it.link) }
        // Existing entries keep their order and new ones are appended after them.
        life.put("custom", JSONArray((current + imported).map(::featureJson)))
        // The count reflects only items actually added, not the incoming total.
        repository.tell("已添加${imported.size}项，重复项已跳过")
    }
    updateFeatures(features, null)
    writeFlag(showImport, false)
}

@Composable private fun featureEditorButton(config: LifeConfig, onOpen: (String) -> Unit) { if (config.enabled) IconButton(onClick = { onOpen("feature-editor") }) { Icon(Icons.Rounded.Add, "新建 AppLink") } }

private fun openImport(state: MutableState<Boolean>) = writeFlag(state, true)

private fun openEditor(onOpen: (String) -> Unit) = onOpen("feature-editor")

private fun SemanticsPropertyReceiver.copyOnLongClick(feature: CampusFeature, repository: CampusRepository, context: Context) =
    onLongClick("复制分享 JSON") { copyFeature(repository, context, feature); true }

@Composable private fun ColumnScope.FeatureRow(showEditor: Boolean, feature: CampusFeature, repository: CampusRepository, config: LifeConfig, onOpen: (String) -> Unit, context: android.content.Context, expanded: MutableState<Boolean>) {
    Row(verticalAlignment = Alignment.CenterVertically) { FeatureIcon(feature); Spacer(Modifier.width(10.dp)); Text(feature.title, Modifier.weight(1f)); TextButton(onClick = { toggleCustomFeature(repository, config, feature) }) { featureButtonLabel(config, feature) } }
    if (showEditor) Row(verticalAlignment = Alignment.Top) {
        TextButton({ openFeatureAction(onOpen, feature) }) { Text("编辑") }
        TextButton({ copyFeatureAction(feature, repository, context) }) { Text("分享") }
        TextButton({ toggleEditorFlag(feature, expanded) }) { Text("删除") }
    }
}
