/*
 * Fetches a remote release manifest and returns an AppRelease only when its versionCode is newer.
 * A null manifest URI makes check return null without any request.
 */
package cn.lorreza.lightxgbeta.data

import java.net.URI
import org.json.JSONObject

/**
 * 可选的更新源，未提供清单地址时关闭。
 * 清单与 APK 都必须走 HTTPS 且位于同一主机，sha256 必须是 64 位十六进制。
 */
class UpdateSource(private val manifestUrl: URI? = null) {
    val enabled get() = manifestUrl != null

    fun check(currentVersionCode: Long): AppRelease? {
        val url = manifestUrl ?: return null
        require(url.scheme == "https")
        val json = JSONObject(Http.request(url.toASCIIString()))
        val code = json.getLong("versionCode")
        // Equal or older codes return null here, so the APK URL and hash are only validated for
        // newer releases.
        if (code <= currentVersionCode) return null
        val apkUrl = URI(json.getString("apkUrl"))
        require(apkUrl.scheme == "https" && apkUrl.host == url.host)
        val hash = json.getString("sha256")
        require(hash.matches(Regex("[a-fA-F0-9]{64}")))
        val version = json.getString("versionName")
        val notes = json.optString("notes")
        return AppRelease(code, version, notes, apkUrl, hash)
    }
}
