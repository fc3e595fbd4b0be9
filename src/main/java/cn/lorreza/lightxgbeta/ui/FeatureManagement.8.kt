package cn.lorreza.lightxgbeta.ui

import android.net.Uri
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import cn.lorreza.lightxgbeta.data.CampusRepository
import cn.lorreza.lightxgbeta.navigation.CampusFeature
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

@Composable
private fun FeatureManagerRow(
    repository: CampusRepository,
    features: List<CampusFeature>,
    pending: MutableState<List<CampusFeature>?>,
    busy: MutableState<Boolean>
) {
    Row {
        // Cancel discards the pending list without saving it.
        TextButton(
        onClick = ({ setFeatures(pending, null) }
        )) { Text("取消") }
TextButton(
                    onClick = {
                        changeLife(repository) {
                            // The warning is marked dismissed before the pending features are
                            // accepted.
                            it.put("importWarningDismissed", true)
                        }
                        featureManagerAccept(repository, pending, busy, features)
                    }
            ) {
                Text("我确认【来源可信】")
            }}
}

@Composable
private fun FeatureManagerRemoveButton(
    repository: CampusRepository,
    id: String,
    message: MutableState<String?>
) {
    TextButton(onClick = {
        repository.update { p ->
            val json = life(p).json
            val custom = life(p).custom.filter { it.id != id }
            json.put("custom", JSONArray(custom.map { featureJson(it) }))
            json.put("order", JSONArray(strings(json.optJSONArray("order")) - id))
            json.put("hidden", JSONArray(life(p).hidden - id))
            // Any gesture bound to the removed id falls back to its fixed default, so no action
            // points at a deleted feature.
            p.copy(
                lifeJson = json.toString(),
                pins = p.pins - id,
                singleAction = if (p.singleAction == id) "attendance" else p.singleAction,
                doubleAction = if (p.doubleAction == id) "study" else p.doubleAction,
                longAction = if (p.longAction == id) "ai" else p.longAction
            )
        }
        clearString(message)
    }) { Text("删除自建") }
}

@Composable
private fun FeatureManagerClearButton(message: MutableState<String?>) {
    TextButton(onClick = { clearString(message) }) { Text("清除") }
}

/**
 * The JSON keys differ from the property names, and a null link is written as an empty string.
 */
fun featureJson(f: CampusFeature): JSONObject =
    JSONObject().put("id", f.id).put("name", f.title).put("package", f.packageName).put("url", f.link.orEmpty()).put("icon", f.symbol)

fun validatedFeature(id: String?, name: String, pkg: String, url: String, icon: String): CampusFeature {
    // The trimmed name must be 1 to 40 characters; otherwise require throws
    // IllegalArgumentException.
    require(name.trim().length in 1..40)
    // The package needs two or more dot-separated parts, each starting with a letter:
    // "com.example" passes, "app" fails.
    require(pkg.matches(Regex("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+")) && url.length <= 8192)
    // A link needs a scheme that can't run code or read local data, and must hold no control characters.
    if (url.isNotBlank()) require(Uri.parse(url).scheme?.lowercase() !in listOf(null, "javascript", "data", "file", "content", "intent") && url.none(Char::isISOControl))
    // With no id a new "custom:" id with a random UUID is made. An unknown icon becomes "Star",
    // and a blank link is stored as null.
    return CampusFeature(id ?: "custom:${UUID.randomUUID()}", name.trim(), if (icon in customFeatureSymbols) icon else "Star", "自建功能", pkg, url.trim().ifBlank { null })
}

private fun setStrings(state: MutableState<List<String>>, value: List<String>) { state.value = value }
private fun setText(state: MutableState<String>, value: String) { state.value = value }
private fun setString(state: MutableState<String?>, value: String?) { state.value = value }
private fun clearString(state: MutableState<String?>) { setString(state, null) }
private fun setFeatures(state: MutableState<List<CampusFeature>?>, value: List<CampusFeature>?) { state.value = value }
private fun setFloat(state: MutableFloatState, value: Float) { state.floatValue = value }
private fun readFloat(state: androidx.compose.runtime.State<Float>): Float = state.value

private fun setLayoutCoordinates(state: MutableState<LayoutCoordinates?>, value: LayoutCoordinates) { state.value = value }
private fun setBounds(state: MutableState<Rect>, value: Rect) { state.value = value }

private fun readFloatAlt(state: androidx.compose.runtime.State<Float>): Float = state.value
private fun readBoolean(state: androidx.compose.runtime.State<Boolean>): Boolean = state.value
