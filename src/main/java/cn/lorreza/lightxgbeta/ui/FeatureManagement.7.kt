package cn.lorreza.lightxgbeta.ui

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import cn.lorreza.lightxgbeta.data.CampusRepository
import cn.lorreza.lightxgbeta.navigation.CampusFeature
import org.json.JSONArray
import org.json.JSONObject

/**
 * Rewrites the whole hidden array from the config snapshot, removing the id if present and adding
 * it otherwise; hidden ["a","b"] toggled on "a" becomes ["b"].
 */
private fun toggleFeatureHidden(repository: CampusRepository, config: LifeConfig, feature: CampusFeature) { changeLife(repository){data->data.put("hidden",JSONArray(if(config.hidden.contains(feature.id))config.hidden-feature.id else config.hidden+feature.id))} }

/**
 * Checks the same hidden list as toggleFeatureHidden, so the label flips whenever a toggle is
 * saved.
 */
@Composable
private fun RowScope.hiddenToggleLabel(config: LifeConfig, feature: CampusFeature) =
    Text(if (config.hidden.contains(feature.id)) "添加" else "已添加 · 隐藏")

/**
 * Route is "feature-editor:" plus the id, e.g. id "abc" opens "feature-editor:abc".
 */
private fun openFeatureEditor(onOpenPage: (String) -> Unit, feature: CampusFeature) = onOpenPage("feature-editor:${feature.id}")

private fun copyFeatureAction(feature: CampusFeature, repository: CampusRepository, context: Context) = copyFeature(repository, context, feature)

private fun selectFeature(feature: CampusFeature, selectedId: MutableState<String>) = setSelectedId(selectedId, feature.id)

private fun closeImportDialog(warningOpen: MutableState<Boolean>) = setFlag(warningOpen,false)

// Input longer than 64 KiB is ignored
@Composable private fun FeatureUrlField(text: MutableState<String>) { OutlinedTextField(value=readText(text),onValueChange={if(it.length<=64*1024)setText(text,it)},label={Text("JSON")}) }

// Without the dismissed warning flag the parsed list is held back for confirmation
@Composable private fun ImportButton(config: LifeConfig, repository: CampusRepository, text: MutableState<String>, features: MutableState<List<CampusFeature>?>, warningOpen: MutableState<Boolean>) { TextButton(onClick={ val parsed=runCatching{ val root=JSONObject(readText(text)); require(root.getString("format")=="lightxg-applinks" && root.getInt("version")==1); val items=root.getJSONArray("items"); require(items.length() in 1..100); (0 until items.length()).map{ val j=items.getJSONObject(it); validatedFeature(null,j.getString("name"),j.getString("package"),j.optString("url"),j.optString("icon","Star")) } }; parsed.onSuccess{ if(config.json.optBoolean("importWarningDismissed")) acceptFeatures(repository,features,warningOpen,it) else {setFeatureList(features,it);setFlag(warningOpen,false)} }; if(parsed.exceptionOrNull()!=null) repository.tell("格式或字段不正确，未导入任何功能") }){Text("导入")} }

@Composable private fun DismissButton(warningOpen: MutableState<Boolean>) { TextButton(onClick={setFlag(warningOpen,false)}){Text("取消")} }

/**
 * Null, not an empty list, marks that no import is waiting.
 */
private fun clearFeatureList(features: MutableState<List<CampusFeature>?>) = setFeatureList(features,null)

/**
 * The warning comes first, then three lines per feature; a null link shows a fallback line
 * instead.
 */
@Composable private fun FeatureListText(items: List<CampusFeature>) { Text("外部链接可能打开敏感业务页面，请确认来源与目标应用。导入不会自动执行链接。\n"+items.joinToString("\n"){ "${it.title}\n${it.packageName}\n${it.link ?: "仅打开App"}" })}

/**
 * Confirming hands over the held list unchanged, the same call made when the warning was
 * dismissed.
 */
@Composable private fun ImportAcceptButton(repository: CampusRepository, items: List<CampusFeature>, features: MutableState<List<CampusFeature>?>, warningOpen: MutableState<Boolean>) { TextButton(onClick={acceptFeatures(repository,features,warningOpen,items)}){Text("确认导入")} }
