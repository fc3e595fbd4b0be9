/*
 * Builds the campus feature list from JSON: registry features plus user-defined ones, sorted by a
 * stored order, then filtered by a developer gate and a hidden-id list; every getter re-reads the
 * JSON.
 */
package cn.lorreza.lightxgbeta.ui

import cn.lorreza.lightxgbeta.navigation.CampusFeature
import cn.lorreza.lightxgbeta.navigation.FeatureRegistry
import org.json.JSONObject

class LifeConfig(
    val json: JSONObject,
    private val developerAllowed: Boolean = false
) {
    val enabled: Boolean
        get() = developerAllowed && json.optBoolean("enabled")

    val custom: List<CampusFeature>
        get() = json.optJSONArray("custom").stringsObjects().map {
            CampusFeature(
                it.getString("id"),
                it.getString("name"),
                it.optString("icon", "Star"),
                "自建功能",
                it.getString("package"),
                it.optString("url").ifBlank { null }
            )
        }

    val hidden: List<String>
        get() = json.optJSONArray("hidden").strings()

    fun ordered(): List<CampusFeature> {
        val all = FeatureRegistry.features + custom
        // Stored order comes first, then every other id; distinct keeps first occurrences, e.g.
        // order [b] with features [a,b,c] gives [b,a,c]; unknown ids are dropped next.
        val ids = (json.optJSONArray("order").strings() + all.map { it.id }).distinct()
        return ids.mapNotNull { id -> all.firstOrNull { it.id == id } }
    }

    fun available(): List<CampusFeature> =
        ordered().filter { !it.id.startsWith("custom:") || enabled }

    fun visible(): List<CampusFeature> =
        available().filter { it.id !in hidden }
}
