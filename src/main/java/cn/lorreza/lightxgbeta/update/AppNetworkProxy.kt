/*
 * Opens an HttpURLConnection only for https URLs on the listed GitHub or Gitee hosts. Any other
 * URL fails require with IllegalArgumentException, and a malformed URL throws
 * MalformedURLException.
 */
package cn.lorreza.lightxgbeta.update

import android.content.Context
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

object AppNetworkProxy {
    @Throws(IOException::class)
    fun openHttpConnection(context: Context, url: String): HttpURLConnection {
        val parsed = URL(url)
        val secure = parsed.protocol == "https" && (
            parsed.host == "api.github.com" ||
                parsed.host == "github.com" ||
                parsed.host.endsWith(".githubusercontent.com") ||
                parsed.host == "gitee.com"
            )
        require(secure)
        return parsed.openConnection() as HttpURLConnection
    }
}
