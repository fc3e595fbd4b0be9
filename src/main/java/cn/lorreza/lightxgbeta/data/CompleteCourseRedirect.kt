/*
 * Drives the logged-in web view to the course interaction page, then polls every 250 ms for up to
 * 12 seconds until a newer navigation lands on the mooc2-ans host and page inspection reports dom
 * true. It returns false on a login form, a session failure, a pending prompt or timeout, and
 * flushes cookies before returning true.
 */
package cn.lorreza.lightxgbeta.data

import android.os.SystemClock
import java.net.URI
import kotlinx.coroutines.delay

internal suspend fun completeCourseRedirect(lease: LearningLoginSession.Lease): Boolean {
    val web = lease.web()
    if (LearningLoginPage.isForm(web.url.orEmpty())) return false
    val navigation = LearningLoginSession.active!!.navigation
    web.loadUrl("https://mooc2-ans.chaoxing.com/visit/interaction")
    val deadline = SystemClock.elapsedRealtime() + 12_000
    while (SystemClock.elapsedRealtime() < deadline) {
        lease.check()
        val current = LearningLoginSession.active!!
        if (current.failure != null || current.prompt.value != null) return false
        // Only pages loaded after the navigation count recorded before loadUrl qualify.
        if (current.navigation > navigation) {
            if (LearningLoginPage.isForm(web.url.orEmpty())) return false
            val host = runCatching { URI(web.url.orEmpty()).host }.getOrNull()
            val page = if (host == "mooc2-ans.chaoxing.com") LearningLoginPage.inspect(web) else null
            if (page?.optBoolean("dom") == true) {
                LearningLoginSession.cookies.flush()
                return true
            }
        }
        delay(250)
    }
    return false
}
