/*
 * Converts chat message lists to and from a JSON array string.
 */
package cn.lorreza.lightxgbeta.data

import cn.lorreza.lightxgbeta.domain.ChatMessage
import org.json.JSONArray
import org.json.JSONObject

object ChatJson {
    fun encode(messages: List<ChatMessage>) = messages.map { JSONObject().put("id", it.id).put("role", it.role).put("text", it.text).put("status", it.status) }.jsonArray().toString()
    /**
     * Drops entries whose role is not user or assistant, gives a blank id "legacy-" plus the array
     * index, defaults a missing status to "complete" and maps any other unknown status to
     * "interrupted".
     */
    fun decode(value: String) = JSONArray(value).objects().mapIndexedNotNull { index, item -> val role = item.getString("role"); if (role !in setOf("user", "assistant")) null else ChatMessage(role, item.getString("text"), item.optString("id").ifBlank { "legacy-$index" }, when (val status = item.optString("status", "complete")) { "complete", "stopped", "interrupted" -> status; else -> "interrupted" }) }
}
