/*
 * Builds the fixed web addresses and app links for the school services on one host.
 * attendanceDingTalkLink wraps the mobile login page, plus a redirect to the home page, inside the
 * url parameter of an app link. digitalSchoolDingTalkLink passes the login path to dingTalkLink
 * instead.
 */
package cn.lorreza.lightxgbeta.navigation

import android.net.Uri

object CampusEntryLinks {
    const val ATTENDANCE_WEB_URL = "http://203.0.113.10:1004/tqm/m/index/callTheRoll"
    const val CHANGE_PASSWORD_URL = "http://203.0.113.10:1004/login"
    const val DIGITAL_SCHOOL_HOME_URL = "http://203.0.113.10:1004/home/m/index/home"
    const val DIGITAL_SCHOOL_PATH = "/m/login"

    val attendanceDingTalkLink: Uri
        get() {
            // Uri.Builder percent-encodes the nested address when it is put into the url
            // parameter, so the inner query survives as a single value.
            val target = Uri.parse("http://203.0.113.10:1004$DIGITAL_SCHOOL_PATH").buildUpon()
                .appendQueryParameter("dingtalk", "1")
                .appendQueryParameter("redirect_to", DIGITAL_SCHOOL_HOME_URL)
                .build()
            return Uri.Builder()
                .scheme("https")
                .authority("applink.dingtalk.com")
                .path("/page/link")
                .appendQueryParameter("url", target.toString())
                .build()
        }

    /**
     * Rebuilt on every read, like the property above.
     */
    val digitalSchoolDingTalkLink: Uri
        get() = dingTalkLink(DIGITAL_SCHOOL_PATH)

    private fun dingTalkLink(path: String): Uri = Uri.Builder()
        .scheme("https")
        .authority("applink.dingtalk.com")
        .path("/page/h5_app_open")
        .appendQueryParameter("appId", "YOUR_DINGTALK_APP_ID")
        .appendQueryParameter("corpId", "YOUR_DINGTALK_CORP_ID")
        .appendQueryParameter("appType", "2")
        .appendQueryParameter("path", path)
        .build()
}
