/*
 * Sends the WebView's JavaScript alerts and confirms into the session's prompt state, so runLogin
 * sees a pending dialog and stops. The JsResult is kept so it can be answered later. Console
 * messages are swallowed.
 */
package cn.lorreza.lightxgbeta.data

import android.webkit.ConsoleMessage
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebView

internal class PromptChromeClient(
  private val session: LearningLoginSession.Session
) : WebChromeClient() {
  override fun onJsAlert(
    view: WebView,
    url: String,
    message: String,
    result: JsResult
  ) = prompt(url, message, false, result)

  override fun onJsConfirm(
    view: WebView,
    url: String,
    message: String,
    result: JsResult
  ) = prompt(url, message, true, result)

  private fun prompt(
    url: String,
    message: String,
    confirm: Boolean,
    result: JsResult
  ): Boolean {
    // Dialogs from URLs that safe rejects are cancelled, and true is returned so no default dialog
    // appears.
    if (LearningLoginSession.safe(url) == null) {
      result.cancel()
      return true
    }
    // Only one prompt is kept: an unanswered older one is cancelled, and the message is capped at
    // 1,000 characters.
    session.prompt.value?.result?.cancel()
    session.prompt.value = LearningLoginSession.Prompt(
      message.take(1_000),
      confirm,
      result
    )
    return true
  }

  override fun onConsoleMessage(message: ConsoleMessage) = true
}
