/*
 * Runs a web-based login check for one saved account. It waits for the app repository to load,
 * gets a browser lease for the account, embeds the lease's view, mirrors its status text and page
 * prompts on screen, and opens the login URL. The confirm button asks the repository to check the
 * browser login and returns RESULT_OK on success. A mandatory-update signal sends the user back to
 * MainActivity. All coroutines share one main-thread scope, which onDestroy cancels before it
 * dismisses any dialog and detaches the lease.
 */
package cn.lorreza.lightxgbeta.navigation

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import cn.lorreza.lightxgbeta.MainActivity
import cn.lorreza.lightxgbeta.data.LearningApi
import cn.lorreza.lightxgbeta.data.LearningLoginReport
import cn.lorreza.lightxgbeta.data.LearningLoginSession
import cn.lorreza.lightxgbeta.data.LightXGApplication
import cn.lorreza.lightxgbeta.ui.DeveloperWatermark
import cn.lorreza.lightxgbeta.update.MandatoryUpdates
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

class LearningVerificationActivity : Activity() {
    /**
     * SupervisorJob keeps a failure in one job launched directly on this scope from cancelling the
     * others. Main.immediate lets every collector update views on the main thread.
     */
    private val work = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Stays null until browserForVerification returns, and onDestroy detaches it only if it was
     * set.
     */
    private var lease: LearningLoginSession.Lease? = null
    private var dialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This check runs before any UI is built, so an update that is already pending skips the
        // screen; the collector below handles updates that arrive later.
        if (MandatoryUpdates.required.value != null) {
            startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
            finish()
            return
        }
        work.launch {
            MandatoryUpdates.required.collect {
                // The isFinishing guard keeps later non-null values from starting MainActivity a
                // second time.
                if (it != null && !isFinishing) {
                    startActivity(Intent(this@LearningVerificationActivity, MainActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
                    finish()
                }
            }
        }
        val account = intent.getStringExtra("account") ?: return finish()
        // Cancelled is the default result, so closing by "稍后", by back or after an error still
        // hands the account back to the caller.
        setResult(RESULT_CANCELED, Intent().putExtra("account", account))
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; fitsSystemWindows = true }
        val help = TextView(this).apply {
            text = "学习通官方网页\nApp 会自动填写已保存的账号密码，请完成官网剩余步骤。"; setPadding(24, 24, 24, 12)
        }
        root.addView(help)
        val buttons = LinearLayout(this)
        val copyButton = Button(this).apply { text = "复制错误信息" }
        buttons.addView(copyButton, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.5f))
        val cancel = Button(this).apply { text = "稍后"; setOnClickListener { finish() } }
        buttons.addView(cancel, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        // Stays disabled until the lease is attached and the page is opened.
        val done = Button(this).apply { text = "已完成登录"; isEnabled = false }
        buttons.addView(done, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        root.addView(buttons)
        val status = TextView(this).apply { text = "正在接续官方网页…"; setPadding(24, 4, 24, 8) }
        root.addView(status)
        setContentView(root)
        work.launch {
            // TimeoutCancellationException extends CancellationException, so it is caught first: a
            // repository that is still not loaded after 15 s only shows a message, while other
            // cancellations are rethrown.
            try {
                val repository = (application as LightXGApplication).repository
                // Wait for the repository to finish loading before opening the web login.
                withTimeout(15_000) { while (!repository.loaded) delay(50) }
                val newLease = repository.learning.browserForVerification(account)
                lease = newLease
                // The lease is stored before this check so onDestroy can still detach it if the
                // activity closed during the wait.
                if (isFinishing || isDestroyed) return@launch
                // A zero height with weight 1 makes the web view fill the space below the buttons
                // and status line.
                root.addView(LearningLoginSession.attach(newLease), LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
                launch { newLease.status.collect { status.text = it } }
                launch { newLease.prompt.collect { prompt -> dialog?.dismiss(); dialog = null
                    if (prompt != null && !isFinishing && !isDestroyed) {
                        var answered = false
                        val next = AlertDialog.Builder(this@LearningVerificationActivity).setTitle("学习通网页提示")
                            .setMessage(prompt.message).setPositiveButton("确定") { _, _ -> answered = true; newLease.answer(prompt, true) }
                            .apply { if (prompt.confirm) setNegativeButton("取消") { _, _ -> answered = true; newLease.answer(prompt, false) } }.create()
                        // A button press sets answered before it replies. Dismissal by back or by
                        // a newer prompt replies false only when no button replied, so each prompt
                        // gets one answer.
                        next.setOnDismissListener { next.window?.let(DeveloperWatermark::detach); if (!answered) runCatching { newLease.answer(prompt, false) } }
                        next.show(); next.window?.let(DeveloperWatermark::attach); dialog = next
                    } } }
                LearningLoginSession.openForInteraction(newLease, intent.getStringExtra("url") ?: LearningApi.LOGIN)
                copyButton.setOnClickListener { LearningLoginReport.copy(this@LearningVerificationActivity,
                    repository.learning.loginDiagnostics + "\n\n最新网页登录状态:\n" + LearningLoginSession.diagnostics()) }
                done.setOnClickListener {
                    done.isEnabled = false
                    work.launch {
                        try {
                            status.text = "正在确认课程接口的登录状态…"
                            // On success the result carries browser=true. On failure the
                            // repository's error is shown, and the finally block re-enables the
                            // button unless the activity is going away.
                            if (repository.learning.confirmBrowserLogin(account)) { setResult(RESULT_OK, Intent().putExtra("account", account).putExtra("browser", true)); finish() }
                            else status.text = repository.learning.error
                        } finally { if (!isFinishing && !isDestroyed) done.isEnabled = true }
                    }
                }
                done.isEnabled = true
            } catch (error: TimeoutCancellationException) { status.text = "官方网页暂时无法打开，请稍后重试。" }
            catch (error: CancellationException) { throw error }
            catch (error: Exception) { status.text = "官方网页暂时无法打开，请稍后重试。" }
        }
    }

    override fun onDestroy() {
        // Cancelling first stops collectors from touching views during teardown. Dismissing the
        // dialog can still trigger its listener's false answer.
        work.cancel(); dialog?.dismiss(); lease?.let(LearningLoginSession::detach)
        super.onDestroy()
    }
}
