/*
 * Holds three sets of string ids and converts them to and from one JSON object, with one array per
 * set.
 */
package cn.lorreza.lightxgbeta.ui

import org.json.JSONArray
import org.json.JSONObject

internal data class NoticeRecord(
    val seen: Set<String> = emptySet(),
    val pending: Set<String> = emptySet(),
    val decided: Set<String> = emptySet(),
) {
    fun encode(): String = JSONObject()
        .put("seen", JSONArray(seen.toList()))
        .put("pending", JSONArray(pending.toList()))
        .put("decided", JSONArray(decided.toList()))
        .toString()

    companion object {
        fun decode(raw: String?): NoticeRecord {
            // Null input gives an empty record and a missing key gives an empty set, but malformed
            // JSON throws a JSONException.
            if (raw == null) return NoticeRecord()
            val obj = JSONObject(raw)
            fun ids(key: String): Set<String> {
                val arr = obj.optJSONArray(key) ?: return emptySet()
                // Duplicate ids in a stored array collapse into one entry when turned into a set.
                return List(arr.length()) { arr.getString(it) }.toSet()
            }
            return NoticeRecord(ids("seen"), ids("pending"), ids("decided"))
        }
    }
}
