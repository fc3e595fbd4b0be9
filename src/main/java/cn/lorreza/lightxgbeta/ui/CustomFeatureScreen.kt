/*
 * Builds the form screen for creating or editing a custom shortcut that opens an app by package
 * name, optionally through a link, with a chosen icon. Form fields live in saveable state. Both
 * the test button and the save button build the shortcut through candidate, which stops with a
 * message when the feature is turned off or validation throws. Save then hands saveCustomFeature
 * to repo.update as a transform of the stored Preferences. While that job runs, the saving flag
 * disables both buttons, and the two picker dialogs write their choices back into the form fields.
 */
package cn.lorreza.lightxgbeta.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import cn.lorreza.lightxgbeta.data.CampusRepository
import cn.lorreza.lightxgbeta.domain.Preferences
import cn.lorreza.lightxgbeta.navigation.CampusFeature
import kotlinx.coroutines.launch
import org.json.JSONArray
import java.util.UUID

@Composable
fun CustomFeatureScreen(repo: CampusRepository, originalId: String?, onSaved: () -> Unit) {
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    val scope = rememberCoroutineScope()
    val config = life(repo.preferences)
    // Null in two cases: create mode, where originalId is null, or an edited id that no longer
    // exists in config.custom; the second case leads to the deleted notice below.
    val current = config.custom.find { it.id == originalId }
    // Keyed on originalId, so opening a different shortcut or switching to create mode reloads the
    // fields from current; under the same key, edits survive recreation.
    var title by rememberSaveable(originalId) { mutableStateOf(current?.title.orEmpty()) }
    var packageName by rememberSaveable(originalId) { mutableStateOf(current?.packageName.orEmpty()) }
    var deepLink by rememberSaveable(originalId) { mutableStateOf(current?.link.orEmpty()) }
    var symbol by rememberSaveable(originalId) { mutableStateOf(current?.symbol ?: "Star") }
    // Not keyed, so a new shortcut keeps one id for both test-open and save until a successful add
    // replaces it.
    var draftId by rememberSaveable { mutableStateOf("custom:${UUID.randomUUID()}") }
    var appPickerVisible by rememberSaveable { mutableStateOf(false) }
    var symbolPickerVisible by rememberSaveable { mutableStateOf(false) }
    // Plain remember, so after the screen is recreated the flag starts false again.
    var saving by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Title(
            title = if (originalId == null) "自定义快捷功能" else "编辑快捷功能",
            subtitle = "创建后显示在生活页，可编辑、分享或移除",
        )

        // Checks run in order: feature turned off, then edited shortcut deleted; the form shows
        // only when neither applies.
        if (!config.enabled) {
            SettingsFrame { Text("自建 AppLink 功能已关闭。请先在上方打开，再创建或编辑快捷功能。") }
        } else if (originalId != null && current == null) {
            SettingsFrame { Text("这个快捷功能已被删除。") }
        } else {
            SettingsFrame {
                Text("功能名称", style = MaterialTheme.typography.titleMedium)
                // Input is cut to 40 characters, so pasting 50 keeps the first 40 and the counter
                // shows 40/40; the app picker truncates labels the same way.
                OutlinedTextField(value = title, onValueChange = { title = it.take(40) }, label = { Text("名称") }, supportingText = { Text("${title.length}/40") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            }

            SettingsFrame {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("目标 App", modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                    // Clearing focus first takes focus off the text fields before the dialog
                    // opens.
                    TextButton(onClick = { focusManager.clearFocus(); appPickerVisible = true }) { Text("选择 App") }
                }
                OutlinedTextField(value = packageName, onValueChange = { packageName = it }, label = { Text("包名") }, placeholder = { Text("com.example.app") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                Text("可搜索手机中的应用自动填写，也可以手动输入包名。", style = MaterialTheme.typography.bodySmall)
            }

            SettingsFrame {
                Text("启动方式", style = MaterialTheme.typography.titleMedium)
                // Links are capped at 8192 characters.
                OutlinedTextField(value = deepLink, onValueChange = { deepLink = it.take(8192) }, label = { Text("AppLink（可留空）") }, minLines = 2, maxLines = 5, modifier = Modifier.fillMaxWidth())
                // Uses isBlank, which agrees with candidate trimming the link: whitespace alone
                // counts as no link.
                Text(if (deepLink.isBlank()) "当前方式：仅打开 App。" else "当前方式：使用链接打开指定 App 内的功能。", style = MaterialTheme.typography.bodySmall)
            }

            SettingsFrame {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("功能图标", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                    TextButton(onClick = { focusManager.clearFocus(); symbolPickerVisible = true }) { Text("选择图标") }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    CustomFeatureIcon(symbol, null, modifier = Modifier.size(32.dp))
                    // Symbols missing from customFeatureSymbols still show a fixed fallback label.
                    Text(customFeatureSymbols[symbol]?.label ?: "星标")
                }
                Text("${customFeatureIcons.size}个 Material 矢量图标，支持分类和中文搜索。", style = MaterialTheme.typography.bodySmall)
            }

            SettingsFrame {
                Text("预览", style = MaterialTheme.typography.titleMedium)
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    CustomFeatureIcon(symbol, null, modifier = Modifier.size(28.dp))
                    Column(Modifier.weight(1f)) {
                        Text(title.ifBlank { "快捷功能名称" })
                        Text(packageName.ifBlank { "尚未选择 App" }, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }

            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.fillMaxWidth()) {
                OutlinedButton(
                    enabled = !saving,
                    onClick = {
                        val feature = candidate(repo, originalId, draftId, title, packageName, deepLink, symbol)
                        if (feature != null) {
                            focusManager.clearFocus()
                            launchCustom(context, repo, feature)
                        }
                    },
                    modifier = Modifier.weight(1f),
                ) { Text("测试打开") }
                Button(
                    enabled = !saving,
                    onClick = {
                        val feature = candidate(repo, originalId, draftId, title, packageName, deepLink, symbol) ?: return@Button
                        focusManager.clearFocus()
                        saving = true
                        val job = repo.update({ preferences -> saveCustomFeature(originalId, feature, preferences) }) {
                            repo.tell(if (originalId == null) "已添加快捷功能" else "快捷功能已保存")
                            // Only a new shortcut resets the form, and the new draftId makes the
                            // next add append instead of replacing the entry just saved; edits
                            // keep their fields.
                            if (originalId == null) {
                                title = ""
                                packageName = ""
                                deepLink = ""
                                symbol = "Star"
                                draftId = "custom:${UUID.randomUUID()}"
                            }
                            onSaved()
                        }
                        scope.launch { job.join(); saving = false }
                    },
                    modifier = Modifier.weight(1f),
                ) { Text(if (saving) "保存中…" else "保存") }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
    // Dialogs show only while the feature is on; turning it off hides an open picker without
    // clearing its visibility flag.
    if (appPickerVisible && config.enabled) InstalledAppPicker({ appPickerVisible = false }) { app ->
        packageName = app.packageName
        // The app label fills the name only when it is blank, so a typed name is kept.
        if (title.isBlank()) title = app.label.take(40)
        appPickerVisible = false
    }
    if (symbolPickerVisible && config.enabled) CustomIconPicker(symbol, { symbolPickerVisible = false }) {
        symbol = it; symbolPickerVisible = false
    }
}

/**
 * Reads the preferences again on every click. The id is currentId when editing and draftId
 * otherwise. Package name and link are trimmed, but the title is not, so " com.x " becomes
 * "com.x". Any exception from validatedFeature becomes null after one message.
 */
private fun candidate(repo: CampusRepository, currentId: String?, draftId: String, title: String, packageName: String, deepLink: String, symbol: String): CampusFeature? {
    val config = life(repo.preferences)
    if (!config.enabled) { repo.tell("自建 AppLink 功能已关闭"); return null }
    return runCatching {
        validatedFeature(currentId ?: draftId, title, packageName.trim(), deepLink.trim(), symbol)
    }.getOrElse { repo.tell("请填写有效名称和 App 包名；链接可留空，填写时需包含协议"); null }
}

/**
 * check throws IllegalStateException when the feature is off or the edited id has gone, so no new
 * preferences are returned. Otherwise it upserts by id: with [a, b], saving b' gives [a, b'] in
 * place, and saving c gives [a, b, c].
 */
private fun saveCustomFeature(currentId: String?, feature: CampusFeature, preferences: Preferences): Preferences {
    val config = life(preferences)
    check(config.enabled)
    if (currentId != null) check(config.custom.any { it.id == currentId })
    val list = config.custom
    val next = if (list.any { it.id == feature.id }) list.map { if (it.id == feature.id) feature else it } else list + feature
    // The whole "custom" array is rebuilt from the merged list; put replaces only that key of
    // config.json.
    val json = config.json.put("custom", JSONArray(next.map { featureJson(it) }))
    // lifeState is the only field of the returned preferences that differs.
    return preferences.copy(lifeState = json.toString())
}

@Composable
private fun InstalledAppPicker(onDismiss: () -> Unit, onSelect: (LaunchableApp) -> Unit) {
    var query by rememberSaveable { mutableStateOf("") }
    val appsState = rememberInstalledApps()
    // Recomputed when the loaded list or the query changes. The result stays null while apps are
    // loading. Matching is case-insensitive on either label or package name, and a blank query
    // keeps everything.
    val apps = remember(appsState.value, query) {
        appsState.value?.filter {
            query.isBlank() || it.label.contains(query, true) || it.packageName.contains(query, true)
        }
    }
    CampusAlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("选择 App") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(value = query, onValueChange = { query = it }, label = { Text("搜索应用") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                // Null means still loading and shows a spinner; an empty result after filtering
                // shows a hint to type the package name instead.
                if (appsState.value == null) CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally))
                else if (apps.isNullOrEmpty()) Text("没有找到应用，可返回手动填写包名。")
                else LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 320.dp)) {
                    // Rows are keyed by package name, so each row keeps its identity as the filter
                    // changes.
                    items(apps.orEmpty(), key = { it.packageName }) { app ->
                        SettingRow(app.label, app.packageName, onClick = remember(onSelect, app) { SelectAppOnClick(onSelect, app) })
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

// Icon picker: a search over names and categories, then the matching icons grouped by category.
@Composable
private fun CustomIconPicker(selected: String, onDismiss: () -> Unit, onSelect: (String) -> Unit) {
    var query by rememberSaveable { mutableStateOf("") }
    val icons = remember(query) {
        customFeatureIcons.filter { query.isBlank() || it.label.contains(query, true) || it.category.contains(query) || it.id.contains(query, true) }
    }
    CampusAlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("选择图标") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(value = query, onValueChange = { query = it }, label = { Text("搜索图标") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                if (icons.isEmpty()) Text("没有找到图标")
                else LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 320.dp)) {
                    icons.groupBy { it.category }.forEach { (category, group) ->
                        item(category) { Text(category, style = MaterialTheme.typography.titleSmall) }
                        items(group, key = { it.id }) { icon ->
                            Row(Modifier.fillMaxWidth().clickable { onSelect(icon.id) }.heightIn(min = 44.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                                CustomFeatureIcon(icon.id, null, Modifier.size(24.dp))
                                Text(icon.label, color = if (icon.id == selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface)
                            }
                        }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}
