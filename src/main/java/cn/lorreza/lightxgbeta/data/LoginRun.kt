/*
 * Drives a WebView login: it loads the login page and then polls every 100–250 ms until a
 * logged-in page appears or the attempt fails. Each pass waits for a navigation newer than the one
 * recorded at the start, inspects the page, and then does one of three things. It returns on
 * success, passes a login form to LearningLoginSession.advance, or throws LearningLoginFailure or
 * LearningVerification for timeouts, errors, captchas, dialogs or passport pages. All state lives
 * on LearningLoginSession.active, so prepare must run first. The navigation counter is read again
 * after each inspection, so results from a page that has already changed are thrown away.
 */
package cn.lorreza.lightxgbeta.data

import android.os.SystemClock
import kotlinx.coroutines.delay
import java.net.URI

internal suspend fun runLogin(
  lease: LearningLoginSession.Lease,
  username: String,
  password: String,
  accepted: Boolean
) {
  LearningLoginSession.prepare(lease, username, password, accepted)
  // prepare is expected to set active; if it is still null, the !! throws.
  val session = LearningLoginSession.active!!
  check(!session.visible) { "Check failed." }
  session.lastAuth = null
  session.lastFilled = null
  // Cancels a dialog left over from an earlier run before the prompt is cleared.
  session.prompt.value?.result?.cancel()
  session.prompt.value = null
  val web = lease.web()
  val started = SystemClock.elapsedRealtime()
  val navigationBase = session.navigation
  // 1 once the notice has been agreed to; a failed attempt is retried
  var noticeAgreed = 0
  session.failure = null
  web.loadUrl(LearningApi.LOGIN)
  while (true) {
    // A 25-second cap on the whole loop, measured from the start of this call.
    if (SystemClock.elapsedRealtime() - started >= 25_000) {
      throw LearningLoginFailure("学习通登录页加载超时，请检查网络后重试")
    }
    lease.check()
    // Nothing new has loaded since the login URL was requested, so keep waiting.
    if (session.navigation <= navigationBase) {
      delay(100)
      continue
    }
    session.failure?.let { throw LearningLoginFailure(it) }
    if (session.prompt.value != null) {
      throw LearningVerification(web.url ?: LearningApi.LOGIN, true, null, "page")
    }
    val url = web.url.orEmpty()
    val navigation = session.navigation
    val inspected = LearningLoginPage.inspect(web)
    // The page navigated while it was being inspected; start over
    if (navigation != session.navigation) continue
    val uri = runCatching { URI(url) }.getOrNull()
    val host = uri?.host
    // Counts as logged in only on one of these hosts, with the page ready and no form present.
    if (host in setOf(
        "i.chaoxing.com",
        "i.mooc.chaoxing.com",
        "mooc2-ans.chaoxing.com"
      ) &&
      inspected?.optBoolean("dom") == true &&
      inspected.optBoolean("form").not()
    ) {
      LearningLoginSession.cookies.flush()
      session.status.value = "官网登录已完成，正在获取待办…"
      return
    }
    if (LearningLoginPage.isForm(url)) {
      // True when the last submission was made on this same navigation.
      val submitted = session.attemptEpoch == navigation
      val candidate = LearningLoginSession.advance(
        session,
        navigation,
        inspected,
        submitted
      )
      if (navigation != session.navigation) continue
      if (inspected?.optBoolean("error") == true ||
        inspected?.optBoolean("captcha") == true
      ) {
        throw LearningVerification(url, true, null, "page")
      }
      if (inspected?.optBoolean("policy") == true &&
        noticeAgreed == 0
      ) {
        noticeAgreed = if (LearningLoginPage.agreeNotice(web)) 1 else 0
      }
      // For example, if the login started at 0 and it is now 12,001 with no submission on this
      // page, filling is treated as failed.
      val stalledInitially =
        session.attemptEpoch != navigation &&
          SystemClock.elapsedRealtime() - started > 12_000
      if (stalledInitially) {
        val candidateError = candidate?.description ?: "未找到账号密码输入框"
        throw LearningLoginFailure("学习通登录页未能完成自动填写：$candidateError")
      }
      // A submission was made, but the page has not moved on within 12 s of submitAt.
      val stalledSubmit =
        session.attemptEpoch == navigation &&
          SystemClock.elapsedRealtime() - session.submitAt > 12_000
      if (stalledSubmit) {
        throw LearningVerification(url, true, null, "page")
      }
      delay(250)
      continue
    }
    if (inspected?.optBoolean("dom") == true &&
      host == "passport2.chaoxing.com"
    ) {
      val path = uri?.path.orEmpty()
      val kind = if (path.contains(
          "twofactor",
          true
        )
      ) "twofactor" else "page"
      throw LearningVerification(url, true, null, kind)
    }
    delay(250)
  }
}
