/*
 * Logs in to the school web service in three requests that share one cookie jar: it fetches an RSA
 * public key, posts the username and password encrypted with that key, then requests the current
 * user to confirm the new session. The authorization cookie set by the login step is sent as a
 * header on the user request. A successful login returns a cookie header string, an identity
 * digest bound to the local account id, and the jar encoded for later SchoolSession use. Each
 * failure is raised as a CampusApiException with its own message and flags.
 */
package cn.lorreza.lightxgbeta.data

import java.net.CookieManager
import java.net.CookiePolicy
import java.security.KeyFactory
import java.security.PublicKey
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import org.json.JSONObject

object SchoolLoginApi {
    /**
     * cookie is the jar joined as "name=value; name=value", and sessionCookies is the same jar
     * encoded by SchoolCookies.
     */
    data class Result(val cookie: String, val identityDigest: String, val sessionCookies: String)
    private const val BASE = "http://203.0.113.10:1004"

    /**
     * automatic only selects which diagnostics label wraps the request.
     */
    fun login(username: String, password: String, localAccountId: String, automatic: Boolean = false): Result =
        RequestDiagnostics.capture(if (automatic) "数字信工自动重新登录" else "数字信工手动登录") { loginRequest(username, password, localAccountId) }

    private fun loginRequest(username: String, password: String, localAccountId: String): Result {
        // A new jar per login keeps cookies from earlier sessions out of these requests.
        val jar = CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER)
        val headers = mapOf("DomainName" to "sysman", "LCAP-FRONTEND" to "m", "X-Requested-With" to "XMLHttpRequest")
        val keyResponse = Http.request("$BASE/api/system/getCustomConfigV2/publicKey?group=custom", headers = headers, cookies = jar)
        // Escaped "\n" sequences become real newlines, then the BEGIN/END armor and all whitespace
        // are stripped, leaving bare base64 DER for X509EncodedKeySpec.
        val keyText = JSONObject(keyResponse).getString("Data").replace("\\n", "\n").replace(Regex("-----[^-]+-----|\\s"), "")
        val key = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(android.util.Base64.decode(keyText, android.util.Base64.DEFAULT)))
        val body = JSONObject().put("userid", encryptWithKey(key, username)).put("password", encryptWithKey(key, password))
        val login = SchoolResponse.decode(Http.request("$BASE/api/lcplogics/LCPWLogin", body.toString(),
            headers + ("lcap-calllogic-uuid" to "e71d6df796ba435c8eaefdf02f19db6a"), cookies = jar))
        // 401/403，或Code=200但Data不为1，均表示学校未通过登录验证。
        if (login.optInt("Code") == 401 || login.optInt("Code") == 403 || login.optInt("Code") == 200 && login.optInt("Data", -1) != 1)
            throw CampusApiException("学校未通过登录验证，请核对账号密码或完成学校要求的额外验证", true, true, false)
        // Any other code, for example 500, ends here; only Code 200 with Data 1 passes both
        // checks.
        if (login.optInt("Code") != 200) throw CampusApiException("学校登录服务暂时不可用，请稍后重试", false, false, false)
        // The cookie name is matched case-insensitively; when it is absent, no Authorization
        // header is added.
        val authorization = jar.cookieStore.cookies.firstOrNull { it.name.equals("authorization", true) }?.value
        val identity = SchoolResponse.decode(Http.request("$BASE/api/system/user/getUser", headers = headers +
            mapOf("apiVersion" to "v2") + if (authorization == null) emptyMap() else mapOf("Authorization" to authorization), cookies = jar))
        val data = identity.optJSONObject("Data")
        // 数字信工返回Code=200但Data.Result=false表示学校要求补充验证。
        if (identity.optInt("Code") == 401 || identity.optInt("Code") == 200 && data != null && !data.optBoolean("Result"))
            throw CampusApiException("学校要求补充登录验证，请在账号管理中重新登录或使用学校网页处理", true, true, false)
        // Code 200 with no Data object, or with no Result key, also lands here.
        if (identity.optInt("Code") != 200 || data == null || !data.has("Result")) throw CampusApiException("学校身份验证服务暂时不可用，请稍后重试", false, false, false)
        val responseUser = data.optString("UserId")
        if (responseUser.isBlank()) throw CampusApiException("学校身份验证服务暂时不可用，请稍后重试", false, false, false)
        val cookie = jar.cookieStore.cookies.joinToString("; ") { "${it.name}=${it.value}" }
        // The returned UserId is compared with the typed username only when the jar holds no
        // cookies.
        if (cookie.isBlank() && responseUser != username) throw CampusApiException("未能确认当前会话属于填写的账号，请通过学校网页登录", false, false, false)
        // The digest is built from the UserId the server returned, not from the typed username.
        return Result(cookie, SchoolIdentity.digest(localAccountId, responseUser), SchoolCookies.encode(jar))
    }

    /**
     * PKCS#1 v1.5 limits each value to the key size minus 11 bytes (245 bytes for a 2048-bit key);
     * longer input makes doFinal throw. NO_WRAP keeps the base64 on one line for the JSON body.
     */
    private fun encryptWithKey(key: PublicKey, value: String): String {
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        cipher.init(Cipher.ENCRYPT_MODE, key)
        return android.util.Base64.encodeToString(cipher.doFinal(value.toByteArray(Charsets.UTF_8)), android.util.Base64.NO_WRAP)
    }
}
