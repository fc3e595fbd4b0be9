/*
 * Holds a time-windowed announcement and converts it to and from JSON. parse pulls a fenced JSON
 * block out of a marked text body with markedJson. decode then checks each field and throws on the
 * first one that fails, and parse turns any such failure into null. Decoded buttons go through
 * normalize, which keeps only those that supported accepts. The pages map and features set list
 * the targets that supported allows.
 */
package cn.lorreza.lightxgbeta.update

import java.net.URI
import java.time.OffsetDateTime
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class Announcement(
    val revision: Long,
    val enabled: Boolean,
    val id: String,
    val title: String,
    val content: String,
    val startAt: String,
    val endAt: String,
    val buttons: List<AnnouncementButton>,
    val onceOnDisplay: Boolean = false,
) {
    /**
     * Both timestamps are parsed again on every call. The start is inclusive and the end
     * exclusive, so when now equals the end instant's millis the result is false.
     */
    fun active(now: Long): Boolean =
        enabled &&
            now >= OffsetDateTime.parse(startAt).toInstant().toEpochMilli() &&
            now < OffsetDateTime.parse(endAt).toInstant().toEpochMilli()

    /**
     * schemaVersion is 2 exactly when onceOnDisplay is true. This matches the rule that decode
     * enforces.
     */
    fun json(): JSONObject = JSONObject()
        .put("schemaVersion", if (onceOnDisplay) 2 else 1)
        .put("revision", revision)
        .put("enabled", enabled)
        .put("id", id)
        .put("title", title)
        .put("content", content)
        .put("startAt", startAt)
        .put("endAt", endAt)
        .put("onceOnDisplay", onceOnDisplay)
        .put("buttons", JSONArray(buttons.map {
            JSONObject().put("text", it.text).put("action", it.action).put("target", it.target)
        }))

    companion object {
        // supported only checks whether a target is one of these keys.
        internal val pages = mapOf(
            "display" to "settings:display", "accounts" to "settings:accounts",
            "help" to "settings:help", "updates" to "settings:updates",
            "notifications" to "settings:notifications", "keys" to "settings:keys",
            "shortcuts" to "settings:shortcuts", "about" to "settings:about",
            "food" to "food", "learning" to "learning",
        )
        private val features = setOf(
            "attendance", "study", "electricity", "ai", "food", "pdd", "taobao", "cainiao",
            "pay", "receive", "scan", "flash", "takeaway", "water",
        )

        // URI syntax errors are caught and give false. An absent port is -1, so an explicit port 0
        // is rejected.
        fun https(value: String): Boolean = runCatching {
            val uri = URI(value)
            uri.scheme == "https" && !uri.host.isNullOrBlank() && uri.rawUserInfo == null &&
                (uri.port == -1 || uri.port in 1..65535) && value.length <= 2048
        }.getOrDefault(false)

        // For open_page, "help:faq-2" passes the regex but "help:FAQ" does not. Unknown actions
        // are always rejected.
        fun supported(button: AnnouncementButton): Boolean = button.text.isNotBlank() && button.text.length <= 20 && when (button.action) {
            "open_url" -> https(button.target)
            "open_page" -> button.target in pages || button.target.matches(Regex("help:[a-z0-9-]{1,64}"))
            "open_feature" -> button.target in features
            "copy_text" -> button.target.isNotBlank() && button.target.length <= 8000
            "dismiss" -> true
            else -> false
        }

        fun normalize(buttons: List<AnnouncementButton>): List<AnnouncementButton> {
            // Filtering runs before distinct and take, so five buttons with two invalid and one
            // duplicate leave two.
            val custom = buttons.filter(::supported).distinct().take(3)
            if (custom.any { it.action == "dismiss" }) return custom
            // With no dismiss action, at most two custom buttons are kept and a fixed dismiss
            // button is added. The result therefore holds at most three buttons and always
            // includes a dismiss. Empty input gives only the fixed button.
            return custom.take(2) + AnnouncementButton("我知道了", "dismiss")
        }

        // The announcement is a single ```json fenced block between the begin and end markers.
        fun parse(body: String): Announcement? = runCatching { decode(markedJson(body, "ANNOUNCEMENT")) }.getOrNull()

        // The text of the single ```json fenced block between <!-- LIGHTXG_<name>_BEGIN --> and its END marker.
        internal fun markedJson(body: String, name: String): String {
            val startMarker = "<!-- LIGHTXG_${name}_BEGIN -->"
            val endMarker = "<!-- LIGHTXG_${name}_END -->"
            // A split size of 2 means the marker occurs exactly once.
            require(body.split(startMarker).size == 2)
            require(body.split(endMarker).size == 2)
            require(body.indexOf(endMarker) > body.indexOf(startMarker))
            val section = body.substringAfter(startMarker).substringBefore(endMarker).trim()
            require(section.startsWith("```json\n") || section.startsWith("```json\r\n"))
            require(section.endsWith("```"))
            return section.substringAfter('\n').removeSuffix("```").trim()
        }

        @Throws(JSONException::class)
        fun decode(raw: String): Announcement {
            // The length limit is checked before any JSON parsing.
            require(raw.length <= 32_768)
            val json = JSONObject(raw)
            val schema = decodeInteger(json, "schemaVersion")
            require(schema == 1L || schema == 2L)
            val onceOnDisplay = schema == 2L
            // Schema 2 needs onceOnDisplay to be literally true, while schema 1 ignores that
            // field. A missing key makes get throw.
            require(!onceOnDisplay || json.get("onceOnDisplay") == true)
            val revision = decodeInteger(json, "revision")
            require(revision > 0)
            val enabled = json.get("enabled")
            require(enabled is Boolean)
            val id = decodeText(json, "id", 128)
            require(id.matches(Regex("[a-zA-Z0-9._:-]{1,128}")))
            val title = decodeText(json, "title", 80)
            val content = decodeText(json, "content", 8000)
            // Disabled announcements may have a blank title or content.
            require(!enabled || title.isNotBlank() && content.isNotBlank())
            val startAt = decodeText(json, "startAt", 40)
            val endAt = decodeText(json, "endAt", 40)
            // Instants are compared, so 10:00+08:00 equals 02:00Z, and equal times are rejected.
            require(OffsetDateTime.parse(startAt).toInstant() < OffsetDateTime.parse(endAt).toInstant())
            val array = json.getJSONArray("buttons")
            // The cap of 32 applies to raw entries, before any filtering.
            require(array.length() <= 32)
            // Malformed buttons are skipped instead of rejecting the whole announcement.
            val buttons = buildList {
                for (index in 0 until array.length()) {
                    runCatching {
                        val item = array.getJSONObject(index)
                        // A missing target becomes empty, which supported accepts only for
                        // dismiss.
                        val target = if (item.has("target")) item.get("target") else ""
                        require(target is String)
                        // A missing key or non-string value throws inside runCatching, so only
                        // that button is dropped.
                        AnnouncementButton(item.get("text") as String, item.get("action") as String, target)
                    }.getOrNull()?.let(::add)
                }
            }
            return Announcement(revision, enabled, id, title, content, startAt, endAt, normalize(buttons), onceOnDisplay)
        }

        @Throws(JSONException::class)
        private fun decodeInteger(json: JSONObject, key: String): Long {
            val value = json.get(key)
            // Fractional values and other Number types fail here.
            require(value is Int || value is Long)
            return (value as Number).toLong()
        }

        @Throws(JSONException::class)
        private fun decodeText(json: JSONObject, key: String, max: Int): String {
            val value = json.get(key)
            require(value is String && value.length <= max)
            return value
        }
    }
}
