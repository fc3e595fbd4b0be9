package cn.lorreza.lightxgbeta.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.widget.ProgressBar
import android.widget.TextView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import cn.lorreza.lightxgbeta.R
import cn.lorreza.lightxgbeta.update.UpdateDialogBounds

/**
 * Runs the optional bounds cleanup before dismissing, so it detaches while the dialog is still
 * showing.
 */
private fun nativeStylePreviewOnDispose(
    effect: (() -> Unit)?,
    dialog: AlertDialog
): DisposableEffectResult = object : DisposableEffectResult {
    override fun dispose() {
        effect?.invoke()
        dialog.dismiss()
    }
}

private fun nativeStylePreviewDialogEffect(
    context: Context,
    mode: Int,
    colors: Int,
    close: () -> Unit,
    simulate: (Int) -> Unit,
    recordAction: (String) -> Unit,
    scope: DisposableEffectScope
): DisposableEffectResult {
    val dialog = AlertDialog.Builder(context)
    val create: () -> AlertDialog
    // Only modes 22, 50 and 51 use an inflated view: 22 gets the update layout, 50 and 51 the
    // progress layout. Every other mode leaves this null.
    val progressView = if (mode == 22 || mode == 50 || mode == 51) {
        LayoutInflater.from(context).inflate(
            if (mode == 22) R.layout.dialog_app_update else R.layout.dialog_update_progress,
            null
        )
    } else {
        null
    }
    // Buttons chain the preview modes: 23 leads to 51 or 22, 22's update button leads to 24, and
    // 24 leads to 25. Mode 25 has no branch of its own, so it shows the install-permission dialog.
    when (mode) {
        11 -> {
            dialog
                .setTitle("学习通网页提示")
                .setMessage("这是示例网页确认提示，不加载真实网页。")
                .setPositiveButton("确定") { _, _ -> close() }
                .setNegativeButton("取消") { _, _ -> close() }
            create = { dialog.create() }
        }
        22 -> create = { dialog.setView(progressView).create() }
        23 -> {
            dialog
                .setTitle("使用移动流量测速")
                .setMessage("完整测速会分别下载两源的更新包，合计约两个安装包的流量，测试文件不会保存。是否继续？")
                .setPositiveButton("继续测速") { _, _ -> simulate(51) }
                .setNegativeButton("仅检查更新") { _, _ -> simulate(22) }
            create = { dialog.create() }
        }
        24 -> {
            dialog
                .setMessage(context.getString(R.string.update_mobile_data_confirm, "28.00 MB"))
                .setPositiveButton(R.string.update_mobile_data_continue) { _, _ -> simulate(25) }
                .setNegativeButton(R.string.permission_cancel) { _, _ -> close() }
            create = { dialog.create() }
        }
        50, 51 -> create = { dialog.setView(progressView).create() }
        else -> {
            dialog
                .setTitle(R.string.update_install_permission_title)
                .setMessage(R.string.update_install_permission_message)
                .setPositiveButton(R.string.go_to_settings) { _, _ ->
                    recordAction("打开系统安装权限设置")
                    close()
                }
                .setNegativeButton(R.string.permission_cancel) { _, _ -> close() }
            create = { dialog.create() }
        }
    }
    val alertDialog = create()
    // Back or an outside tap also calls close, so the caller hears about every way the dialog can
    // go away.
    alertDialog.setOnCancelListener { close() }
    alertDialog.show()
    val dismissBounds = if (mode == 22) {
        // Mode 22 requires an Activity context, otherwise this cast throws.
        val window = (context as Activity).window
        // Non-null here because mode 22 always inflates a view above.
        UpdateDialogBounds.attach(alertDialog, progressView!!, window.decorView)
    } else {
        null
    }
    alertDialog.window?.let { DeveloperWatermark.attach(it) }
    if (progressView != null) {
        // Drops the default window background so only the inflated layout's own background shows.
        alertDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
    }
    // Positive (-1) and negative (-2) dialog buttons
    for (whichButton in intArrayOf(-1, -2)) {
        // Buttons are looked up after show(). Dialogs that use only a custom view may have no such
        // button, hence the safe call.
        alertDialog.getButton(whichButton)?.setTextColor(colors)
    }
    if (mode == 22) {
        val updateVersionName = progressView!!.findViewById<TextView>(R.id.updateVersionName)
        updateVersionName.setText("Beta测试版 · 示例版本")
        val updateChangelog = progressView.findViewById<TextView>(R.id.updateChangelog)
        val builder = StringBuilder("更新源：GitHub\n\n这是长更新日志样式测试，按钮应始终可点击。\n")
        // Forty extra lines make the changelog long enough to test scrolling, as the header text
        // says.
        for (index in 1..40) {
            builder.append("\n")
                .append(index)
                .append(". 示例更新内容：用于检查长日志滚动和按钮显示，不执行任何真实更新。")
        }
        updateChangelog.setText(builder.toString())
        val updateNowButton = progressView.findViewById<TextView>(R.id.updateNowButton)
        updateNowButton.setTextColor(colors)
        updateNowButton.setOnClickListener { simulate(24) }
        val remindNextStartupButton = progressView.findViewById<TextView>(R.id.remindNextStartupButton)
        remindNextStartupButton.setOnClickListener {
            recordAction("下次启动提醒")
            close()
        }
        val ignoreThisUpdateButton = progressView.findViewById<TextView>(R.id.ignoreThisUpdateButton)
        ignoreThisUpdateButton.setOnClickListener {
            recordAction("忽略本次更新")
            close()
        }
    } else if (progressView != null) {
        progressView.findViewById<TextView>(R.id.updateProgressTitle).setText(
            if (mode == 51) "模拟测速" else "正在下载更新"
        )
        val progressBar = progressView.findViewById<ProgressBar>(R.id.updateProgressBar)
        progressBar.setMax(100)
        // 40 of 100 matches the message below: 11.20 MB / 28.00 MB = 40%.
        progressBar.setProgress(40)
        val updateProgressMessage = progressView.findViewById<TextView>(R.id.updateProgressMessage)
        updateProgressMessage.setText("11.20 MB / 28.00 MB")
        val updateDownloadSpeed = progressView.findViewById<TextView>(R.id.updateDownloadSpeed)
        updateDownloadSpeed.setText("2048 KB/s")
        val updateCancelButton = progressView.findViewById<TextView>(R.id.updateCancelButton)
        updateCancelButton.setOnClickListener { close() }
    }
    // dismissBounds is null for every mode except 22.
    return nativeStylePreviewOnDispose(dismissBounds, alertDialog)
}

@Composable
private fun GuideStylePreview(
    initial: Int,
    backgroundPath: String,
    backgroundCrop: Float,
    dark: Boolean,
    close: () -> Unit,
    simulate: (String) -> Unit
) {
    // remember has no key, so a later change to initial does not reset the step.
    val stepState = remember { mutableIntStateOf(initial) }
    val recordState = remember { mutableStateOf("") }
    val openedState = remember { mutableStateOf("") }
    val visitedState = remember { mutableStateOf("") }
    val releaseState = remember { mutableStateOf("") }
    val withdrawnState = remember { mutableStateOf(false) }
    val releasedState = remember { mutableStateOf(false) }
    val naturallyClosedState = remember { mutableIntStateOf(0) }
    val ignoredState = remember { mutableStateOf(false) }
    // Turning off the platform default width lets the content span the full width. With
    // decorFitsSystemWindows off, it can draw behind the system bars.
    Dialog(
        onDismissRequest = close,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        )
    ) {
        guideContent(
            simulate,
            backgroundPath,
            backgroundCrop,
            dark,
            close,
            stepState,
            recordState,
            openedState,
            withdrawnState,
            visitedState,
            releaseState,
            releasedState,
            naturallyClosedState,
            ignoredState
        )
    }
}

/**
 * This function never moves the step past 5. At step 5 it calls onFinish instead of incrementing.
 */
private fun guideNext(onFinish: () -> Unit, stepState: MutableIntState) {
    if (stepState.intValue == 5) {
        onFinish()
    } else {
        stepState.intValue = stepState.intValue + 1
    }
}
