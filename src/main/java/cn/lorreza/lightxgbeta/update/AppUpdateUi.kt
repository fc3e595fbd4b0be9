/*
 * Drives app updates through Android View dialogs from one process-wide object. A check runs on
 * the IO dispatcher inside a main-thread MainScope and leads to the update dialog. From there
 * beginUpdate confirms metered downloads and obtains the install permission, and startDownload
 * shows progress and hands the verified package to install. Work that waits on a permission is
 * kept in pendingDownload and pendingInstall. The activity must call onStoragePermissionResult and
 * resumePendingInstallIfAllowed to continue it. Each dialog shown through show is tracked, so
 * startup prompts can wait until none is open.
 */
package cn.lorreza.lightxgbeta.update

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.FileProvider
import cn.lorreza.lightxgbeta.R
import cn.lorreza.lightxgbeta.ui.DeveloperWatermark
import java.io.File
import java.time.LocalDate
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The View side of app updates: checks, the update and progress dialogs, verified downloads and
 * the hand-off to the package installer or the browser.
 */
object AppUpdateUi {
    /**
     * Request code matched in onStoragePermissionResult to recognise this module's storage
     * request.
     */
    private const val STORAGE_PERMISSION_REQUEST = 4201
    /**
     * FileProvider authority used to turn file URIs into content URIs; it must match the provider
     * declared in the manifest.
     */
    private const val FILE_PROVIDER = "cn.lorreza.lightxgbeta.fileprovider"
    private const val APK_MIME = "application/vnd.android.package-archive"
    /**
     * These three keys live in the same preferences file as AppPreferences' settings.
     */
    private const val IGNORED_VERSION = "ignored_update_version_code"
    private const val CHECK_DAY = "startup_update_check_day"
    private const val CHECK_COUNT = "startup_update_check_count"

    /**
     * MainScope resumes its coroutines on the main thread, so the plain flags below are read and
     * written there after each IO step.
     */
    private val scope = MainScope()
    /**
     * Used by the download callbacks, which run on the IO dispatcher, to post view updates back to
     * the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Holds every dialog shown through show until it is dismissed; a non-empty set holds back
     * startup prompts.
     */
    private val dialogs = mutableSetOf<AlertDialog>()
    private var checking = false
    /**
     * Bumped for each new check and by the cancel button; a check applies its result only if the
     * number it captured is still current.
     */
    private var checkGeneration = 0
    private var downloading = false
    /**
     * Makes maybeCheckOnStartup act once per process.
     */
    private var startupChecked = false
    /**
     * Used both while waiting for the storage permission and while waiting for the unknown-sources
     * permission.
     */
    private var pendingDownload: AppUpdateManager.ReleaseInfo? = null
    private var pendingInstall: Uri? = null
    private var awaitingInstallPermission = false

    /** Set while an announcement, exit prompt or other blocking UI is up; startup prompts wait for it. */
    @Volatile var announcementBlocking = false

    /**
     * The JvmName keeps this function from clashing with the setter the var property already
     * generates under the same JVM name.
     */
    @JvmName("changeAnnouncementBlocking")
    fun setAnnouncementBlocking(blocking: Boolean) {
        announcementBlocking = blocking
    }

    /**
     * True while any dialog shown through show has not been dismissed.
     */
    fun hasVisibleOperation(): Boolean = dialogs.isNotEmpty()

    /** At most one startup check per process, and no more than the chosen number per day. */
    fun maybeCheckOnStartup(activity: Activity) {
        // The flag is set before the preference checks, so a disabled or capped startup also uses
        // up the process's one attempt.
        if (startupChecked) return
        startupChecked = true
        val context = activity.applicationContext
        // A mandatory update already in force makes an optional startup check pointless.
        if (!AppPreferences.isStartupUpdateCheckEnabled(context) || MandatoryUpdates.required.value != null) return
        val prefs = AppPreferences.prefs(context)
        val today = LocalDate.now().toString()
        // The count restarts when the stored day differs; for example, with a limit of 2 and a
        // stored count of 2 for today the check is skipped, while a stored earlier day gives 0 and
        // writes 1.
        val count = if (prefs.getString(CHECK_DAY, null) == today) prefs.getInt(CHECK_COUNT, 0) else 0
        if (count >= AppPreferences.getStartupUpdateChecksPerDay(context)) return
        // The counter is written before the check runs, so a failed check still uses up one of the
        // day's checks.
        prefs.edit().putString(CHECK_DAY, today).putInt(CHECK_COUNT, count + 1).apply()
        checkForUpdate(activity, false)
    }

    fun checkForUpdate(activity: Activity, manual: Boolean) {
        // While a check is running, a manual request only gets a toast and an automatic one is
        // dropped.
        if (checking) {
            if (manual) toast(activity, activity.getString(R.string.checking_update))
            return
        }
        val context = activity.applicationContext
        val metered = metered(context)
        // A full speed test is needed only in AUTO source mode when there is no valid stored speed
        // record.
        val speedTest = AppPreferences.getUpdateSourceMode(context) == UpdateSourceMode.AUTO &&
            AppPreferences.getUpdateSpeedRecord(context)?.isValid() != true
        // On mobile data an automatic check skips the full-package speed test; a manual one asks.
        if (manual && speedTest && metered) {
            show(
                activity,
                AlertDialog.Builder(activity)
                    .setTitle("使用移动流量测速")
                    .setMessage("完整测速会分别下载两源的更新包，合计约两个安装包的流量，测试文件不会保存。是否继续？")
                    .setPositiveButton("继续测速") { _, _ -> runCheck(activity, true, true) }
                    .setNegativeButton("仅检查更新") { _, _ -> runCheck(activity, true, false) }
                    .create()
            )
            return
        }
        // Without the prompt, the full speed test is allowed only when the network is not metered.
        runCheck(activity, manual, !metered)
    }

    /** Starts the update that a mandatory policy asks for; the gate stays until it is installed. */
    fun updateRequired(activity: Activity, info: AppUpdateManager.ReleaseInfo, browser: Boolean = false) {
        beginUpdate(activity, info, browser)
    }

    fun onStoragePermissionResult(activity: Activity, requestCode: Int, grantResults: IntArray) {
        if (requestCode != STORAGE_PERMISSION_REQUEST) return
        val info = pendingDownload ?: return
        pendingDownload = null
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            startDownload(activity, info)
        } else {
            toast(activity, "未获得存储权限，无法保存安装包")
        }
    }

    /** Continues a download or install that waited for the unknown-sources permission. */
    fun resumePendingInstallIfAllowed(activity: Activity) {
        if (!awaitingInstallPermission && pendingInstall == null) return
        if (!activity.packageManager.canRequestPackageInstalls()) {
            if (awaitingInstallPermission) {
                awaitingInstallPermission = false
                pendingInstall = null
                pendingDownload = null
                toast(activity, activity.getString(R.string.install_permission_denied))
            }
            return
        }
        awaitingInstallPermission = false
        val uri = pendingInstall
        val info = pendingDownload
        pendingInstall = null
        pendingDownload = null
        when {
            uri != null -> install(activity, uri)
            info != null -> startDownload(activity, info)
        }
    }

    private fun runCheck(activity: Activity, manual: Boolean, allowFullSpeedTest: Boolean) {
        val context = activity.applicationContext
        // The generation is captured here so a later check or a cancel can make this result stale.
        checking = true
        val generation = ++checkGeneration
        val progress = if (manual) {
            // Recomputed because the caller may have refused the full test, in which case the
            // dialog shows plain checking text.
            val speedTest = allowFullSpeedTest && AppPreferences.getUpdateSourceMode(context) == UpdateSourceMode.AUTO &&
                AppPreferences.getUpdateSpeedRecord(context)?.isValid() != true
            progressDialog(activity).apply {
                title.text = if (speedTest) "正在测速" else activity.getString(R.string.checking_update)
                bar.isIndeterminate = true
                message.text = if (speedTest) {
                    "正在用完整更新包测试 GitHub 和 Gitee 的速度，测试文件不会保存"
                } else {
                    "正在读取 GitHub / Gitee 的发布信息"
                }
                speed.visibility = View.GONE
                // checking stays true until the background work returns, so a new check started
                // after cancelling only gets a toast until then.
                cancel.setOnClickListener {
                    // The running check finishes in the background; its result is dropped.
                    checkGeneration++
                    dialog.dismiss()
                }
            }
        } else {
            // Automatic checks run without any progress dialog.
            null
        }
        scope.launch {
            val result = runCatching {
                withContext(Dispatchers.IO) {
                    // A manual check drops cached release metadata so the latest release is read
                    // again.
                    if (manual) ReleaseMetadata.invalidate()
                    AppUpdateManager.checkLatest(context, allowFullSpeedTest)
                }
            }
            // The flag is cleared before the staleness test, so even a dropped result frees the
            // next check.
            checking = false
            progress?.dialog?.dismiss()
            // A stale generation or a closing activity means the result is discarded without any
            // UI.
            if (generation != checkGeneration || activity.isFinishing || activity.isDestroyed) return@launch
            val check = result.getOrElse {
                // Failures are reported only for manual checks; automatic ones fail silently.
                if (manual) toast(activity, it.message ?: activity.getString(R.string.update_check_failed))
                return@launch
            }
            when (check) {
                is AppUpdateManager.CheckResult.UpdateAvailable -> {
                    // A manual check shows the dialog even for an ignored version; an automatic
                    // one skips the exact versionCode that was ignored.
                    if (manual) {
                        showUpdateDialog(activity, check.info)
                    } else if (check.info.versionCode != AppPreferences.prefs(context).getInt(IGNORED_VERSION, 0)) {
                        // A startup prompt waits until no announcement or other dialog is up.
                        while (announcementBlocking || dialogs.isNotEmpty()) {
                            // Polls every 500 ms and gives up if the activity finishes meanwhile.
                            delay(500)
                            if (activity.isFinishing || activity.isDestroyed) return@launch
                        }
                        // A mandatory update may have been set during the wait, and then the
                        // optional dialog is not shown.
                        if (MandatoryUpdates.required.value == null) showUpdateDialog(activity, check.info)
                    }
                }
                // The remaining outcomes only toast, and only for manual checks.
                AppUpdateManager.CheckResult.UpToDate ->
                    if (manual) toast(activity, activity.getString(R.string.already_latest_version))
                AppUpdateManager.CheckResult.NoApk ->
                    if (manual) toast(activity, activity.getString(R.string.update_release_no_apk))
                AppUpdateManager.CheckResult.MissingChecksum ->
                    if (manual) toast(activity, activity.getString(R.string.update_release_missing_checksum))
            }
        }
    }

    private fun showUpdateDialog(activity: Activity, info: AppUpdateManager.ReleaseInfo) {
        val context = activity.applicationContext
        val accent = AppAccentColor.color(activity)
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_app_update, null)
        view.requireViewById<TextView>(R.id.updateVersionName).text = "${info.title} · ${info.versionName}"
        view.requireViewById<TextView>(R.id.updateChangelog).text = "更新源：${info.node.label}\n\n${info.changelog}"
        // The tip shows when the last speed test measured this node below 256 KB/s.
        val measured = AppPreferences.getUpdateSpeedRecord(context)?.takeIf { it.isValid() }?.speed(info.node)
        view.requireViewById<TextView>(R.id.updateSlowTip).visibility =
            if (measured != null && measured < 256L * 1024L) View.VISIBLE else View.GONE
        val dialog = AlertDialog.Builder(activity).setView(view).create()
        // Only touches outside are ignored; the dialog can still be cancelled with back.
        dialog.setCanceledOnTouchOutside(false)
        val updateNow = view.requireViewById<TextView>(R.id.updateNowButton)
        updateNow.setTextColor(accent)
        updateNow.setOnClickListener {
            dialog.dismiss()
            // A download mode of 0 downloads in the app; any other value opens the release page in
            // the browser.
            beginUpdate(activity, info, AppPreferences.getUpdateDownloadMode(context) != 0)
        }
        // Remind at next startup leaves nothing stored, so the next startup check offers it again.
        view.requireViewById<TextView>(R.id.remindNextStartupButton).setOnClickListener { dialog.dismiss() }
        view.requireViewById<TextView>(R.id.ignoreThisUpdateButton).setOnClickListener {
            // Only this exact versionCode is skipped later, so any newer release is offered again.
            AppPreferences.prefs(context).edit().putInt(IGNORED_VERSION, info.versionCode).apply()
            dialog.dismiss()
        }
        // show installs a dismiss listener that removes the dialog from dialogs; the listener set
        // below replaces it, so it has to remove the dialog itself as well as detach the bounds
        // tracking.
        show(activity, dialog, transparent = true)
        val detach = UpdateDialogBounds.attach(dialog, view, activity.window.decorView)
        dialog.setOnDismissListener {
            detach()
            dialogs.remove(dialog)
        }
    }

    private fun beginUpdate(activity: Activity, info: AppUpdateManager.ReleaseInfo, browser: Boolean) {
        // The browser path skips the downloading guard, the metered prompt and the install
        // permission.
        if (browser) {
            val opened = runCatching {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(info.releaseUrl)))
            }
            if (opened.isFailure) toast(activity, activity.getString(R.string.open_browser_download_failed))
            return
        }
        // A download already running ignores a second request.
        if (downloading) return
        // A pinned source without a matching package fails here, before anything is downloaded.
        val selected = runCatching { AppUpdateManager.selectDownloadSource(activity.applicationContext, info) }
            .getOrElse {
                toast(activity, it.message ?: activity.getString(R.string.update_check_failed))
                return
            }
        // Deferred so it can run either at once or from the metered-data prompt; without install
        // permission the info is parked for resumePendingInstallIfAllowed.
        val proceed = {
            if (activity.packageManager.canRequestPackageInstalls()) {
                startDownload(activity, info)
            } else {
                pendingDownload = info
                requestInstallPermission(activity)
            }
        }
        if (!metered(activity)) {
            proceed()
            return
        }
        // A size of 0 or less is shown as unknown in the mobile-data prompt.
        val size = if (selected.apkSize > 0L) megabytes(selected.apkSize) else activity.getString(R.string.update_package_size_unknown)
        show(
            activity,
            AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.update_mobile_data_confirm, size))
                .setPositiveButton(R.string.update_mobile_data_continue) { _, _ -> proceed() }
                .setNegativeButton(R.string.permission_cancel, null)
                .create()
        )
    }

    private fun requestInstallPermission(activity: Activity) {
        show(
            activity,
            AlertDialog.Builder(activity)
                .setTitle(R.string.update_install_permission_title)
                .setMessage(R.string.update_install_permission_message)
                .setPositiveButton(R.string.go_to_settings) { _, _ ->
                    awaitingInstallPermission = true
                    val opened = runCatching {
                        activity.startActivity(
                            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}"))
                        )
                    }
                    if (opened.isFailure) {
                        awaitingInstallPermission = false
                        toast(activity, activity.getString(R.string.install_permission_denied))
                    }
                }
                .setNegativeButton(R.string.permission_cancel) { _, _ ->
                    pendingDownload = null
                    pendingInstall = null
                }
                .create()
        )
    }

    private fun startDownload(activity: Activity, info: AppUpdateManager.ReleaseInfo) {
        if (downloading) return
        // Before Android Q the package is saved to the public Download folder as a plain file.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
            activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
        ) {
            // onStoragePermissionResult picks this up and starts the download once the permission
            // is granted.
            pendingDownload = info
            activity.requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), STORAGE_PERMISSION_REQUEST)
            return
        }
        // Set before the coroutine starts, so a second tap while the dialog opens is ignored.
        downloading = true
        val context = activity.applicationContext
        // Shared between the cancel button and downloadAndVerify, which is expected to stop and
        // return Canceled once it is set.
        val token = AppUpdateManager.DownloadCancelToken()
        val progress = progressDialog(activity).apply {
            title.setText(R.string.downloading_update)
            bar.max = 100
            bar.progress = 0
            AppAccentColor.tintProgress(bar, activity)
            message.text = sizeText(activity, 0L, info.apkSize)
            speed.text = activity.getString(R.string.download_update_progress, 0)
            // Cancelling does not dismiss the dialog; it stays, with the cancel text, until the
            // download returns.
            cancel.setOnClickListener {
                token.cancel()
                cancel.isEnabled = false
                title.setText(R.string.canceling_update_download)
            }
        }
        // These are mutated only inside the progress callback and give a rolling transfer-rate
        // window.
        var shownAt = 0L
        var windowStart = SystemClock.elapsedRealtime()
        var windowBytes = 0L
        // -1 means no rate has been measured yet, which hides the KB/s suffix.
        var bytesPerSecond = -1L
        scope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    AppUpdateManager.downloadAndVerify(
                        context,
                        info,
                        token,
                        onSourceChanged = { label ->
                            main.post { if (!token.isCanceled) progress.title.text = "正在从 $label 下载更新" }
                        },
                        onVerifying = {
                            main.post { if (!token.isCanceled) progress.title.setText(R.string.verifying_update_package) }
                        },
                    ) { downloaded, total ->
                        val now = SystemClock.elapsedRealtime()
                        // A new attempt starts again from zero.
                        if (downloaded < windowBytes) {
                            // A drop in the byte count means the download restarted, so the rate
                            // window starts over.
                            windowBytes = 0L
                            windowStart = now
                            bytesPerSecond = -1L
                        }
                        // Rate over a window of at least one second; for example 614400 bytes in
                        // 1200 ms gives 512000 B/s, shown as 500 KB/s.
                        if (now - windowStart >= 1000L) {
                            bytesPerSecond = (downloaded - windowBytes) * 1000L / (now - windowStart)
                            windowStart = now
                            windowBytes = downloaded
                        }
                        // Views are updated at most about every 150 ms, and always once the
                        // download is complete.
                        if (now - shownAt >= 150L || downloaded == total) {
                            shownAt = now
                            // For example 5 MB of 20 MB gives 25; an unknown total shows 0.
                            val percent = if (total > 0L) (downloaded * 100L / total).toInt().coerceIn(0, 100) else 0
                            // Copied so the posted runnable shows the rate measured at this
                            // moment.
                            val rate = bytesPerSecond
                            main.post {
                                progress.bar.progress = percent
                                progress.message.text = sizeText(activity, downloaded, total)
                                progress.speed.text = activity.getString(R.string.download_update_progress, percent) +
                                    if (rate >= 0L) " · ${rate / 1024L} KB/s" else ""
                            }
                        }
                    }
                }.getOrElse { AppUpdateManager.DownloadResult.Failure(it.message ?: "下载更新失败，请稍后重试") }
            }
            // Cleared before the result is handled, so a failed or cancelled download can be
            // retried.
            downloading = false
            progress.dialog.dismiss()
            when (result) {
                is AppUpdateManager.DownloadResult.Success -> install(activity, result.uri)
                is AppUpdateManager.DownloadResult.Failure -> toast(activity, result.message)
                AppUpdateManager.DownloadResult.Canceled -> toast(activity, activity.getString(R.string.update_download_canceled))
            }
        }
    }

    private fun install(activity: Activity, uri: Uri) {
        // A package that can't be handed over now is kept for the next resume.
        if (activity.isFinishing || activity.isDestroyed) {
            pendingInstall = uri
            return
        }
        // Without the unknown-sources permission, the package is kept and the permission dialog is
        // shown.
        if (!activity.packageManager.canRequestPackageInstalls()) {
            pendingInstall = uri
            requestInstallPermission(activity)
            return
        }
        val started = runCatching {
            // A file URI is converted through FileProvider so the installer gets a content URI it
            // can read under the granted read permission.
            val content = if (uri.scheme == ContentResolver.SCHEME_FILE) {
                FileProvider.getUriForFile(activity, FILE_PROVIDER, File(requireNotNull(uri.path)))
            } else {
                uri
            }
            activity.startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(content, APK_MIME)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            )
        }
        // Any failure to build the URI or start the installer ends in a single toast.
        if (started.isFailure) toast(activity, activity.getString(R.string.start_install_update_failed))
    }

    /**
     * Holds the views of one progress dialog, so callers can update them after it is shown.
     */
    private class ProgressViews(
        val dialog: AlertDialog,
        val title: TextView,
        val message: TextView,
        val bar: ProgressBar,
        val speed: TextView,
        val cancel: TextView,
    )

    private fun progressDialog(activity: Activity): ProgressViews {
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_update_progress, null)
        /**
         * The dialog is not cancelable, so it closes only through code, either at the end of the
         * work or from the check's cancel handler.
         */
        val dialog = AlertDialog.Builder(activity).setView(view).setCancelable(false).create()
        /**
         * It is shown before the views are returned, so callers fill in their texts on a visible
         * dialog.
         */
        show(activity, dialog, transparent = true)
        return ProgressViews(
            dialog,
            view.requireViewById(R.id.updateProgressTitle),
            view.requireViewById(R.id.updateProgressMessage),
            view.requireViewById(R.id.updateProgressBar),
            view.requireViewById(R.id.updateDownloadSpeed),
            view.requireViewById(R.id.updateCancelButton),
        )
    }

    private fun show(activity: Activity, dialog: AlertDialog, transparent: Boolean = false) {
        dialogs += dialog
        // Callers that set their own dismiss listener replace this one and must remove the dialog
        // from dialogs themselves.
        dialog.setOnDismissListener { dialogs.remove(dialog) }
        dialog.show()
        dialog.window?.let { DeveloperWatermark.attach(it) }
        // Custom layouts draw their own card, so the window background is dropped.
        if (transparent) dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        val accent = AppAccentColor.color(activity)
        // This runs after show because an AlertDialog has no buttons before it is shown, and
        // getButton returns null until then.
        for (which in intArrayOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE)) {
            dialog.getButton(which)?.setTextColor(accent)
        }
    }

    /**
     * A missing connectivity service is treated as an unmetered network.
     */
    private fun metered(context: Context): Boolean =
        context.getSystemService(ConnectivityManager::class.java)?.isActiveNetworkMetered ?: false

    /**
     * 1048576 is 1024 × 1024; Locale.US fixes the decimal point, so 15728640 bytes gives "15.00
     * MB".
     */
    private fun megabytes(bytes: Long): String = String.format(Locale.US, "%.2f MB", bytes / 1048576.0)

    /**
     * A total of 0 or less shows the unknown-size text after the slash.
     */
    private fun sizeText(context: Context, downloaded: Long, total: Long): String =
        "${megabytes(downloaded)} / " + if (total > 0L) megabytes(total) else context.getString(R.string.update_package_size_unknown)

    private fun toast(context: Context, message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
}
