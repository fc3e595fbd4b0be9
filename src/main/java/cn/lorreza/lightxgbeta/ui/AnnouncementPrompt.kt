/*
 * Decides when a pending announcement may appear as a dialog, draws it, and runs its buttons. One
 * polling effect waits until the host is resumed and eligible, the keyboard is hidden, the window
 * has focus, no pointer is down, no update operation is visible, and input has been quiet for 800
 * ms; it then sets controller.shown. A second effect clears controller.shown once the announcement
 * expires, notices are disabled, or it is recorded as read. The controller's shown, busy and
 * dismissedThisRun fields are the state shared by both effects, dismissal and button handling.
 */
package cn.lorreza.lightxgbeta.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.SystemClock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.BasicAlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import cn.lorreza.lightxgbeta.data.CampusRepository
import cn.lorreza.lightxgbeta.navigation.FeatureRegistry
import cn.lorreza.lightxgbeta.update.Announcement
import cn.lorreza.lightxgbeta.update.AnnouncementButton
import cn.lorreza.lightxgbeta.update.AnnouncementStore
import cn.lorreza.lightxgbeta.update.AppUpdateUi
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.max

/**
 * Shows at most the one announcement held in controller.shown. Button actions report success so
 * the dialog can close, or keep it open and show a message through repository.tell.
 */
@Composable
fun AnnouncementPrompt(
    repository: CampusRepository,
    controller: AnnouncementController,
    announcement: Announcement?,
    eligible: Boolean,
    idle: SelfPromotionController,
    navigate: (String) -> Unit
) {
    val context = LocalContext.current
    val view = LocalView.current
    // Composes nothing when the context is not a LifecycleOwner, so the prompt never appears in
    // such hosts.
    val lifecycleOwner = context as? LifecycleOwner ?: return
    val lifecycle = lifecycleOwner.lifecycle
    val scope = rememberCoroutineScope()
    // Seeded from the current state so the first composition need not wait for a lifecycle event;
    // the observer below keeps it current.
    val resumed = remember { mutableStateOf(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) }
    // Any nonzero bottom IME inset counts as a shown keyboard; because this value is an effect
    // key, opening the keyboard cancels a running wait.
    val imeVisible = WindowInsets.ime.getBottom(LocalDensity.current) > 0

    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, _ ->
            resumed.value = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }

    // Any key change cancels the running loop and starts over; adding an id to dismissedThisRun
    // therefore restarts this effect, which then returns early for that id.
    LaunchedEffect(announcement, eligible, resumed.value, imeVisible, controller.dismissedThisRun) {
        val current = announcement
        if (
            !eligible || !resumed.value || imeVisible ||
            current == null || current.id in controller.dismissedThisRun
        ) {
            return@LaunchedEffect
        }
        // The quiet period is measured from the later of this start time and the last interaction;
        // with seen = 10000 and lastInteraction = 10500, showing needs uptime of at least 11300.
        val seen = SystemClock.uptimeMillis()
        if (controller.shown != null) return@LaunchedEffect
        delay(250)
        while (true) {
            // The wait ends silently once the announcement is no longer active at the current
            // wall-clock time.
            if (!current.active(System.currentTimeMillis())) break
            val activeAndVisible = view.hasWindowFocus() && !idle.pointerDown &&
                !AppUpdateUi.hasVisibleOperation()
            val quiet = SystemClock.uptimeMillis() - max(seen, idle.lastInteraction) >= 800L
            if (activeAndVisible && quiet) {
                // A once-only announcement is acknowledged before display and shown only if the
                // store returns true and it is still active. Exceptions count as false, so a
                // failed save never shows it, and busy stops a second acknowledgement from
                // starting concurrently.
                if (current.onceOnDisplay) {
                    if (controller.busy) break
                    controller.busy = true
                    scope.launch {
                        try {
                            val acknowledged = runCatching {
                                AnnouncementStore.acknowledge(
                                    context.applicationContext,
                                    current.id
                                )
                            }.getOrDefault(false)
                            if (acknowledged && current.active(System.currentTimeMillis())) {
                                controller.shown = current
                            }
                        } finally {
                            controller.busy = false
                        }
                    }
                } else {
                    controller.shown = current
                }
                // The loop stops after scheduling; the launched acknowledgement continues on the
                // composition scope.
                break
            }
            // Stops waiting if another path already put an announcement on screen.
            if (controller.shown != null) break
            delay(250)
        }
    }

    // Everything below runs only while an announcement is held in controller.shown.
    val visible = controller.shown ?: return
    // Polls every 500 ms and clears shown on expiry, on a notice that is explicitly disabled (a
    // null notice does not count), or, for announcements that are not once-only, when the id
    // appears in the read set. Returning while paused leaves shown set.
    LaunchedEffect(visible, resumed.value) {
        if (!resumed.value) return@LaunchedEffect
        while (true) {
            val state = AnnouncementStore.state.value
            if (
                !visible.active(System.currentTimeMillis()) ||
                state.notice?.enabled == false ||
                (!visible.onceOnDisplay && visible.id in state.read)
            ) break
            delay(500)
        }
        controller.shown = null
    }

    // Hides the dialog while paused or expired without clearing shown, so it can return on resume
    // if still active.
    if (!resumed.value || !visible.active(System.currentTimeMillis())) return
    // 指向不存在帮助文章的按钮在显示前过滤。
    val filteredButtons = visible.buttons.filter { button ->
        if (button.action != "open_page" || !button.target.startsWith("help:")) return@filter true
        // A target such as "help:abc" gives the id "abc", and the button is kept only if a help
        // article has that id; every other button passes unchanged.
        val articleId = button.target.removePrefix("help:")
        helpArticles.any { it.id == articleId }
    }
    val displayed = visible.copy(buttons = Announcement.normalize(filteredButtons))

    // Ignored while busy. It hides the dialog and adds the id to dismissedThisRun so the first
    // effect will not show it again while the controller keeps that set. Announcements that are
    // not once-only are acknowledged only here, while once-only ones were acknowledged before
    // display.
    fun dismiss() {
        if (controller.busy) return
        controller.shown = null
        controller.dismissedThisRun = controller.dismissedThisRun + visible.id
        if (!visible.onceOnDisplay) {
            // 阅读记录保存失败时提示用户。
            scope.launch {
                val saved = runCatching {
                    AnnouncementStore.acknowledge(context.applicationContext, visible.id)
                }.getOrDefault(false)
                // Only a failed save is reported; the dialog stays closed either way.
                if (!saved) repository.tell("公告已关闭，但阅读记录暂时无法保存")
            }
        }
    }

    // The button handler sets busy around a synchronous call and treats any exception as failure.
    // Success closes through dismiss, which also records the read for announcements that are not
    // once-only; failure keeps the dialog open and shows a message.
    AnnouncementDialog(
        announcement = displayed,
        busy = controller.busy,
        dismiss = ::dismiss,
        action = { button ->
            if (controller.busy) return@AnnouncementDialog
            controller.busy = true
            val handled = runCatching {
                executeAnnouncementButton(context, repository, button, navigate)
            }.getOrDefault(false)
            controller.busy = false
            if (handled) {
                dismiss()
            } else {
                repository.tell("暂时无法打开，请检查是否已登录、安装对应App，或入口是否可用")
            }
        }
    )
}

@Composable
fun AnnouncementDialog(
    announcement: Announcement,
    busy: Boolean,
    dismiss: () -> Unit,
    action: (AnnouncementButton) -> Unit
) {
    BasicAlertDialog(
        // 忙碌期间忽略外部取消。
        onDismissRequest = { if (!busy) dismiss() },
        properties = DialogProperties(decorFitsSystemWindows = false)
    ) {
        DeveloperDialogWatermark()
        // Padding by safe drawing plus IME insets keeps the dialog inside the visible area, so
        // maxHeight is the height left over.
        BoxWithConstraints(
            Modifier.windowInsetsPadding(WindowInsets.safeDrawing.union(WindowInsets.ime))
        ) {
            // Below 220 dp only the first dismiss button is kept; if there is none, no buttons
            // render and back or an outside tap, when not busy, is the only way to close.
            val compact = maxHeight < 220.dp
            ContentSurface(Modifier.fillMaxWidth().heightIn(max = maxHeight)) {
                Column(
                    Modifier.padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp)
                ) {
                    // A weight with fill = false lets the text shrink and scroll while the button
                    // row keeps its height, and short text is not stretched.
                    Column(
                        Modifier
                            .weight(1f, fill = false)
                            .verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(14.dp)
                    ) {
                        Text(
                            announcement.title,
                            style = MaterialTheme.typography.titleLarge,
                            fontWeight = FontWeight.SemiBold
                        )
                        Text(announcement.content, style = MaterialTheme.typography.bodyMedium)
                    }
                    FlowRow(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End,
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        val visibleButtons = if (compact) {
                            // 极小窗口只保留一个关闭按钮。
                            announcement.buttons.filter { it.action == "dismiss" }.take(1)
                        } else {
                            announcement.buttons
                        }
                        // Dismiss buttons call dismiss directly and bypass the action handler;
                        // every button is disabled while busy.
                        visibleButtons.forEach { button ->
                            TextButton(
                                onClick = {
                                    if (button.action == "dismiss") dismiss() else action(button)
                                },
                                enabled = !busy
                            ) {
                                Text(
                                    button.text,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

// 执行公告按钮动作, 成功处理时返回 true。
private fun executeAnnouncementButton(
    context: Context,
    repo: CampusRepository,
    button: AnnouncementButton,
    navigate: (String) -> Unit
): Boolean {
    // Buttons rejected by Announcement.supported fail before the action is dispatched.
    if (!Announcement.supported(button)) return false
    return when (button.action) {
        "dismiss" -> true
        "copy_text" -> {
            val clipboard = context.getSystemService(ClipboardManager::class.java) ?: return false
            clipboard.setPrimaryClip(ClipData.newPlainText("公告信息", button.target))
            repo.tell("公告信息已复制到剪贴板")
            true
        }
        "open_page" -> {
            // Help targets become "settings:help:<id>" only when the article exists; other targets
            // are looked up in Announcement.pages, and an unknown key returns false.
            val route = when {
                button.target.startsWith("help:") -> {
                    val articleId = button.target.removePrefix("help:")
                    if (helpArticles.none { it.id == articleId }) return false
                    "settings:help:$articleId"
                }
                else -> Announcement.pages[button.target]
            } ?: return false
            // 学习通账号不可用时不跳转。
            if (route == "learning" && (repo.learning.account == null || !repo.learningLoginAvailable)) {
                return false
            }
            navigate(route)
            true
        }
        "open_feature" -> {
            val feature = FeatureRegistry.find(button.target) ?: return false
            // 这些入口不允许由公告打开。
            if (feature.id in setOf("water", "takeaway")) return false
            if (feature.id in setOf("electricity", "ai", "food")) {
                navigate(feature.id)
                repo.used(feature.id)
                return true
            }
            // Taobao and cainiao open only with a non-blank custom link from preferences, which
            // replaces the feature's link. Usage is recorded only when openExternal returns true.
            val opened = if (feature.id in setOf("taobao", "cainiao")) {
                val customUrl = repo.preferences.customLinks[feature.id]
                    ?.takeIf(String::isNotBlank)
                    ?: return false
                FeatureRegistry.openExternal(context, feature.copy(link = customUrl))
            } else FeatureRegistry.openExternal(context, feature)
            if (opened) repo.used(feature.id)
            opened
        }
        "open_url" -> {
            // This probe intent lists packages that handle browsable web links; the default
            // handler is used if it is in that list, otherwise the first one found, and false is
            // returned when there is none.
            val webIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com"))
                .addCategory(Intent.CATEGORY_BROWSABLE)
            val packageManager = context.packageManager
            val browsers = packageManager.queryIntentActivities(
                webIntent,
                PackageManager.MATCH_DEFAULT_ONLY
            ).map { it.activityInfo.packageName }.distinct()
            val defaultBrowser = packageManager.resolveActivity(
                webIntent,
                PackageManager.MATCH_DEFAULT_ONLY
            )?.activityInfo?.packageName
            val browserPackage = defaultBrowser.takeIf { it in browsers } ?: browsers.firstOrNull()
                ?: return false
            // Binding the target to the chosen browser package keeps other apps that claim the
            // link from handling it; an exception from startActivity becomes false through the
            // caller's runCatching.
            val viewIntent = Intent(Intent.ACTION_VIEW, Uri.parse(button.target))
                .addCategory(Intent.CATEGORY_BROWSABLE)
                .setPackage(browserPackage)
            context.startActivity(viewIntent)
            true
        }
        else -> false
    }
}
