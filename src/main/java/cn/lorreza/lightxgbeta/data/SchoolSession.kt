/*
 * Runs requests for an already verified school account, using a cookie jar restored from that
 * account. Headers are built for each app domain, with the authorization and csrf tokens read from
 * cookies scoped to that domain's API path. Every request shares the jar, so cookies the server
 * refreshes can be read back through cookies and sessionCookies. identity checks that the session
 * still belongs to the account by comparing a digest of the returned UserId with the stored one.
 * post calls a named logic endpoint and returns its Data value.
 */
package cn.lorreza.lightxgbeta.data

import cn.lorreza.lightxgbeta.domain.SchoolAccount
import java.net.CookieManager
import java.net.URLDecoder
import org.json.JSONObject

class SchoolSession(private val account: SchoolAccount) {
    private val base = "http://203.0.113.10:1004"
    private val jar: CookieManager = SchoolCookies.restore(account)

    /**
     * Both properties are recomputed from the jar on each read, so reading them after a request
     * picks up any cookies the server refreshed.
     */
    val cookies get() = SchoolCookies.header(jar)
    val sessionCookies get() = SchoolCookies.encode(jar)

    private fun headers(domain: String, callUuid: String? = null): Map<String, String> = buildMap {
        put("DomainName", domain); put("LCAP-FRONTEND", "m"); put("TimeZone", "Asia/Shanghai")
        put("X-Requested-With", "XMLHttpRequest"); put("Referer", "$base/$domain/m/index"); put("Origin", base)
        listOf("authorization", "csrfToken").forEach { name ->
            // Cookie里的"+"若按query语义解码会变成空格，先转义再解码。
            SchoolCookies.token(jar, name, "/$domain/api/")?.let {
                // A malformed percent sequence makes decode throw, so the raw cookie value is used
                // instead; for example "a+b%3D" decodes to "a+b=".
                val value = runCatching { URLDecoder.decode(it.replace("+", "%2B"), "UTF-8") }.getOrDefault(it)
                if (name.equals("authorization", true)) put("Authorization", value)
                if (name.equals("csrfToken", true)) put("x-csrf-token", value)
            }
        }
        // Only postRequest passes a callUuid; identity requests omit this header.
        callUuid?.let { put("lcap-calllogic-uuid", it) }
    }

    fun identity(app: String): String = RequestDiagnostics.capture("数字信工身份检查") { identityRequest(app) }

    private fun identityRequest(domain: String): String {
        // Identity checks require an account that has already been verified and has a stored
        // digest.
        if (!account.authenticated || account.identityDigest.isBlank()) throw CampusApiException("请先登录并验证数字信工账号", true, false, false)
        var raw = getIdentity(domain)
        // A blank body is retried once after 350 ms; a second blank body throws the error whose
        // third flag is true.
        if (raw.isBlank()) { Thread.sleep(350); raw = getIdentity(domain) }
        if (raw.isBlank()) throw CampusApiException("学校身份接口返回空内容，旧数据已保留", false, false, true)
        val json = SchoolResponse.decode(raw)
        val data = json.optJSONObject("Data")
        if (json.optInt("Code") == 401 || json.optInt("Code") == 200 && data != null && !data.optBoolean("Result"))
            throw CampusApiException("学校登录已失效，请重新登录", true, false, false)
        // A 403 is checked only after the 401 and Result=false cases have been ruled out.
        if (json.optInt("Code") == 403) throw CampusApiException("当前账号没有该服务的访问权限", false, false, false)
        if (json.optInt("Code") != 200 || data == null || !data.has("Result")) throw CampusApiException("学校身份验证服务暂时不可用，旧数据已保留", false, false, false)
        val userId = data.optString("UserId")
        if (userId.isBlank()) throw CampusApiException("学校身份数据不完整，旧数据已保留，请稍后重试", false, false, false)
        // A different digest means the cookies now belong to another school user than this
        // account.
        if (SchoolIdentity.digest(account.id, userId) != account.identityDigest)
            throw CampusApiException("学校返回的身份与当前账号不一致，请手动重新验证，原数据已保留", true, true, false)
        return userId
    }

    private fun getIdentity(domain: String): String = Http.request("$base/$domain/api/system/user/getUser", headers =
        headers(domain) + mapOf("apiVersion" to "v2"), cookies = jar)

    /**
     * A null body is sent as "{}"; the fourth argument becomes the lcap-calllogic-uuid header
     * value.
     */
    fun post(app: String, logic: String, body: JSONObject? = JSONObject(), referrerPath: String): Any =
        RequestDiagnostics.capture("数字信工业务查询") { postRequest(app, logic, body ?: JSONObject(), referrerPath) }

    private fun postRequest(domain: String, apiName: String, parameters: JSONObject, callUuid: String): Any {
        val json = SchoolResponse.decode(Http.request("$base/$domain/api/lcplogics/$apiName", parameters.toString(),
            headers(domain, callUuid), cookies = jar))
        // 401表示会话失效，403表示当前身份无权调用。
        if (json.optInt("Code") == 401) throw CampusApiException("学校登录已失效，请重新登录", true, false, false)
        if (json.optInt("Code") == 403) throw CampusApiException("当前账号没有该查询的访问权限", false, false, false)
        if (json.optInt("Code") != 200 || !json.has("Data")) {
            throw CampusApiException("学校查询失败，旧数据已保留", false, false, false)
        }
        // Data can be an object, an array or a plain value, so it is returned untyped; Code 200
        // without a Data key was already rejected above.
        return json.get("Data")
    }
}
