// Part of the stubs/ stand-in servers: reads stubs/data.json, the small data file every stub answer is computed from
// (school accounts and records, dorm rooms, weather cities, AI keys, releases, learning courses and tasks).
package stubs

import java.io.File
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

class StubData(val root: JSONObject) {
    val school: JSONObject get() = root.getJSONObject("school")
    val electricity: JSONObject get() = root.getJSONObject("electricity")
    val weather: JSONObject get() = root.getJSONObject("weather")
    val deepseek: JSONObject get() = root.getJSONObject("deepseek")
    val releases: JSONObject get() = root.getJSONObject("releases")
    val learning: JSONObject get() = root.getJSONObject("learning")

    companion object {
        fun load(): StubData {
            val file = File(System.getProperty("stub.data") ?: "stubs/data.json")
            return StubData(JSONObject(file.readText(Charsets.UTF_8)))
        }
    }
}

internal fun JSONArray.objectList(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

internal fun JSONArray.stringList(): List<String> = (0 until length()).map { getString(it) }

/** A stable number in 0.0 until 1.0 derived from the text, used where the stubs vary a value by day or room. */
internal fun unit(text: String): Double {
    val bytes = MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
    val value = ((bytes[0].toLong() and 0xff) shl 16) or ((bytes[1].toLong() and 0xff) shl 8) or (bytes[2].toLong() and 0xff)
    return value / 16_777_216.0
}

internal fun sha256Hex(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

internal fun escapeHtml(text: String): String =
    text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
