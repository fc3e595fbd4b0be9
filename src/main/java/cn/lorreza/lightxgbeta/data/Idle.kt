/*
 * When hidden, parks the session by dropping credentials, flushing cookies and blanking the page.
 */
package cn.lorreza.lightxgbeta.data

private suspend fun LearningLoginSession.idle(lease: LearningLoginSession.Lease) {
    lease.check()
    if (!visible) {
        active!!.credentials = null
        cookies.flush()
        lease.web().stopLoading()
        lease.web().loadUrl("about:blank")
    }
}
