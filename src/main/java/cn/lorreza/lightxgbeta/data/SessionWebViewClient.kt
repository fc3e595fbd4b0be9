/*
 * Feeds WebView events into the shared session state that polling code such as
 * completeCourseRedirect reads: a navigation counter, a failure message and status text. Page
 * starts bump the counter and clear failure, visible or finished pages trigger prefill, and
 * main-frame load, HTTP or any SSL errors set failure. Every URL load passes through safe, which
 * blocks or rewrites it.
 */
package cn.lorreza.lightxgbeta.data

import android.graphics.Bitmap
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

internal class SessionWebViewClient(private val session: LearningLoginSession.Session) : WebViewClient() {
    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        // Incrementing lets waiters tell a new page from the one they started on; cancelling
        // fillJob stops a prefill aimed at the old page.
        session.navigation += 1
        session.failure = null
        session.fillJob?.cancel()
        session.status.value = "正在加载学习通网页…"
    }

    override fun onPageCommitVisible(view: WebView, url: String) {
        session.prefillWhenVisible()
    }

    override fun onPageFinished(view: WebView, url: String) {
        session.prefillWhenVisible()
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val requested = request.url.toString()
        val safe = LearningLoginSession.safe(requested)
        if (safe == null) {
            if (request.isForMainFrame) session.failure = "官网跳转地址暂不支持，请稍后重试"
            return true
        }
        // A rewritten URL is loaded only for main-frame GETs; other rewritten requests are
        // dropped.
        if (safe != requested) {
            if (request.isForMainFrame && request.method == "GET") view.loadUrl(safe)
            return true
        }
        return false
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        if (request.isForMainFrame) {
            session.failure = "学习通网页加载失败（${error.errorCode}），请检查网络后重试"
            session.status.value = session.failure!!
        }
    }

    override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, error: WebResourceResponse) {
        if (request.isForMainFrame) {
            session.failure = "学习通网页暂时无法访问（HTTP ${error.statusCode}）"
            session.status.value = session.failure!!
        }
    }

    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        // Every SSL error cancels the load and never proceeds.
        handler.cancel()
        session.failure = "学习通安全连接失败，请检查设备时间和网络"
        session.status.value = session.failure!!
    }
}
