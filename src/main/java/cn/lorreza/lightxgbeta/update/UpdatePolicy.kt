package cn.lorreza.lightxgbeta.update

import org.json.JSONException
import org.json.JSONObject

/**
 * Mandatory update policy carried by a release body:
 * <!-- LIGHTXG_UPDATE_POLICY_BEGIN --> ```json {schemaVersion 1, revision, packageName,
 * minimumVersionCode, reason} ``` <!-- LIGHTXG_UPDATE_POLICY_END -->.
 * Installed versions below minimumVersionCode must update to the release that carries it.
 */
data class UpdatePolicy(
    val revision: Long,
    val minimumVersionCode: Long,
    val reason: String,
) {
    fun requires(installedVersionCode: Long): Boolean = installedVersionCode < minimumVersionCode

    fun json(packageName: String): JSONObject = JSONObject()
        .put("schemaVersion", 1)
        .put("revision", revision)
        .put("packageName", packageName)
        .put("minimumVersionCode", minimumVersionCode)
        .put("reason", reason)

    companion object {
        fun parse(body: String, packageName: String, versionCode: Int): UpdatePolicy? = runCatching {
            decode(JSONObject(Announcement.markedJson(body, "UPDATE_POLICY")), packageName, versionCode)
        }.getOrNull()

        // The policy must name this package and ask for no version above the release that carries it.
        @Throws(JSONException::class)
        fun decode(json: JSONObject, packageName: String, versionCode: Int): UpdatePolicy {
            require(json.get("schemaVersion").let { (it is Int || it is Long) && (it as Number).toLong() == 1L })
            require(json.getString("packageName") == packageName)
            val revision = json.get("revision")
            require((revision is Int || revision is Long) && (revision as Number).toLong() > 0L)
            val minimum = json.get("minimumVersionCode")
            require(minimum is Int || minimum is Long)
            val minimumVersionCode = (minimum as Number).toLong()
            require(minimumVersionCode in 1L..versionCode.toLong())
            val reason = json.getString("reason")
            require(reason.isNotBlank() && reason.length <= 500)
            return UpdatePolicy(revision.toLong(), minimumVersionCode, reason)
        }
    }
}
