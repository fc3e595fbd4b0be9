/*
 * Parses a school API body as JSON; a body that is not JSON becomes a CampusApiException, marked
 * as an expired session only when it is HTML that looks like a login page.
 */
package cn.lorreza.lightxgbeta.data

import org.json.JSONException
import org.json.JSONObject

object SchoolResponse {
    fun decode(source: String): JSONObject = try { JSONObject(source) } catch (_: JSONException) {
        // 只有返回学校登录页时才判定为会话失效。
        if (source.trimStart().startsWith('<') && (Regex("(?is)<title[^>]*>[^<]*(登录|login)").containsMatchIn(source) ||
            Regex("(?is)<form[^>]*(action|id)\\s*=\\s*[\"'][^\"']*login").containsMatchIn(source)))
            throw CampusApiException("学校返回登录页面，会话已失效", true, false, false)
        throw CampusApiException("学校接口返回格式异常，旧数据已保留", false, false, false)
    }
}
