/*
 * Decides whether to show a one-time promotion dialog, and shows it only when the user has been
 * idle. The pointer modifier writes the last touch time, and whether any pointer is down, into the
 * shared controller, and the idle loop reads both. A stored state string moves from "unchecked" to
 * "pending" or "ineligible" after an install check. It then moves from "pending" to "dismissed" or
 * "viewed" when the user answers. Opening the page tries the GitHub app first, then a browser, and
 * otherwise reports failure through the repository.
 */
package cn.lorreza.lightxgbeta.ui

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.SystemClock
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import cn.lorreza.lightxgbeta.data.CampusRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

private const val GAME = "com.Sunborn.SnqxExilium"

private const val ELMO = "com.lorreza.elmospace"

private const val GITHUB = "com.github.android"

private const val REPOSITORY = "https://code.example/sample-user/sample-project"

/**
 * Reads every pointer event in the Initial pass, before children consume it, so any touch on the
 * modified tree resets the idle timer; pointerDown stays true while any change is pressed.
 */
fun Modifier.observeSelfPromotion(controller: SelfPromotionController) = pointerInput(controller) {
    try {
        awaitPointerEventScope {
            while (true) {
                val event = awaitPointerEvent(PointerEventPass.Initial)
                controller.lastInteraction = SystemClock.uptimeMillis()
                controller.pointerDown = event.changes.any { it.pressed }
            }
        }
    } finally {
        // Cleared when the input scope ends, so a press held at that moment does not leave the
        // idle loop waiting on a stale value.
        controller.pointerDown = false
    }
}

/**
 * Returns true when the package manager knows the named package; exceptions other than
 * NameNotFoundException propagate, and callers wrap this in runCatching.
 */
private fun installed(context: Context, name: String) = try {
    context.packageManager.getApplicationInfo(name, 0)
    true
} catch (e: PackageManager.NameNotFoundException) {
    false
}

@Composable
fun SelfPromotion(repo: CampusRepository, controller: SelfPromotionController, homeAvailable: Boolean) {
    val context = LocalContext.current
    val view = LocalView.current
    // Without a LifecycleOwner context nothing is composed and no check runs.
    val owner = context as? LifecycleOwner ?: return
    val lifecycle = owner.lifecycle
    val gameInstalled = rememberInstalledApps()
    val promotion = repo.preferences.selfPromotionState
    // Tracks whether the lifecycle is at least RESUMED; the observer below refreshes it on every
    // lifecycle event.
    val active = remember(lifecycle) {
        mutableStateOf(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    }
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, _ ->
            active.value = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    // Runs the first check once data is loaded, gameInstalled is non-null and the state is still
    // "unchecked". Eligible means the GAME package is installed and ELMO is not; a failing lookup
    // yields null and leaves the state unchecked.
    LaunchedEffect(repo.loaded, gameInstalled.value != null, promotion) {
        if (!repo.loaded || gameInstalled.value == null || promotion != "unchecked") return@LaunchedEffect
        val newState = withContext(Dispatchers.IO) {
            runCatching {
                installed(context, GAME) && !installed(context, ELMO)
            }.getOrNull()
        } ?: return@LaunchedEffect
        repo.update {
            // Checked again inside update so a state changed in the meantime is not overwritten.
            if (it.selfPromotionState == "unchecked") {
                it.copy(selfPromotionState = if (newState) "pending" else "ineligible")
            } else {
                it
            }
        }
    }
    // Restarts whenever home availability, resumed state, stored state or this run's dismissal
    // changes, and hides the dialog first so a stale visible flag does not outlive a restart.
    LaunchedEffect(homeAvailable, active.value, promotion, controller.dismissedThisRun) {
        controller.visible = false
        if (!homeAvailable || !active.value || promotion != "pending" || controller.dismissedThisRun) {
            return@LaunchedEffect
        }
        // Starts the idle clock at launch, so five quiet seconds are needed after becoming
        // eligible rather than after some older touch.
        controller.lastInteraction = SystemClock.uptimeMillis()
        // Wait until the window is focused and the user has been idle for five seconds
        while (true) {
            delay(250)
            // Lost focus or a held pointer counts as activity. Example: polling every 250 ms, a
            // release at t=0 keeps the dialog hidden until at least t=5000.
            if (!view.hasWindowFocus() || controller.pointerDown) {
                controller.lastInteraction = SystemClock.uptimeMillis()
                continue
            }
            if (SystemClock.uptimeMillis() - controller.lastInteraction < 5_000) continue
            // Installs are checked again just before showing; if eligibility is gone, the state is
            // stored as "ineligible" and the loop ends.
            val stillEligible = withContext(Dispatchers.IO) {
                runCatching {
                    installed(context, GAME) && !installed(context, ELMO)
                }.getOrNull()
            } ?: return@LaunchedEffect
            if (!stillEligible) repo.update { it.copy(selfPromotionState = "ineligible") }
            if (!stillEligible) return@LaunchedEffect
            // Conditions are tested again after the IO switch, because focus or touches may have
            // changed during it.
            if (view.hasWindowFocus() && !controller.pointerDown &&
                SystemClock.uptimeMillis() - controller.lastInteraction >= 5_000
            ) {
                controller.visible = true
                return@LaunchedEffect
            }
        }
    }

    // Hides the dialog, blocks it for the rest of this run and stores the final answer.
    fun finish(state: String) {
        controller.visible = false
        controller.dismissedThisRun = true
        repo.update { it.copy(selfPromotionState = state) }
    }

    if (controller.visible && homeAvailable && active.value) {
        // Dismissing outside the buttons only sets the per-run flag and keeps the stored
        // "pending"; declining or viewing stores a final state.
        SelfPromotionDialog(
            dismiss = {
                controller.visible = false
                controller.dismissedThisRun = true
            },
            decline = {
                finish("dismissed")
            },
            view = {
                finish("viewed")
                openSelfPromotion(context, repo)
            },
        )
    }
}

@Composable
fun SelfPromotionDialog(dismiss: () -> Unit, decline: () -> Unit, view: () -> Unit) =
    CampusAlertDialog(
        onDismissRequest = dismiss,
        title = { Text("试试 ELMOSpace") },
        text = {
            Text("如果你愿意，不妨试一试社区版本，看看与原版有什么不同。\n\n由于该版本较晚起步，若想生态系统分析或点个 Star，说不定还能和作者交流经验。")
        },
        confirmButton = { TextButton(onClick = view) { Text("查看项目") } },
        dismissButton = { TextButton(onClick = decline) { Text("算了") } },
    )

private fun openSelfPromotion(context: Context, repo: CampusRepository) =
    openGitHubPage(context, repo, REPOSITORY)

fun openGitHubPage(context: Context, repo: CampusRepository, url: String) {
    // CATEGORY_BROWSABLE limits targets to activities that accept links.
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE)
    val hasGitHub = runCatching { installed(context, GITHUB) }.getOrDefault(false)
    // Each startActivity is wrapped, so a target that fails to start falls through to the next
    // option.
    if (hasGitHub && runCatching { context.startActivity(Intent(intent).setPackage(GITHUB)) }.isSuccess) {
        return
    }
    val packageManager = context.packageManager
    // A generic https intent lists browser apps, whatever app might claim the repository URL
    // itself.
    val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com"))
        .addCategory(Intent.CATEGORY_BROWSABLE)
    val defaultBrowser = packageManager.resolveActivity(
        browserIntent,
        PackageManager.MATCH_DEFAULT_ONLY,
    )?.activityInfo?.packageName
    val browsers = packageManager.queryIntentActivities(
        browserIntent,
        PackageManager.MATCH_DEFAULT_ONLY,
    )
        .map { it.activityInfo.packageName }
        .distinct()
    // The default handler is used only if it appears among the listed browsers; otherwise, for
    // example when resolution returns a chooser, the first browser is used.
    val browser = defaultBrowser.takeIf { it in browsers } ?: browsers.firstOrNull()
    if (browser != null && runCatching { context.startActivity(Intent(intent).setPackage(browser)) }.isSuccess) {
        return
    }
    // Reached when neither the GitHub app nor any browser started the page.
    repo.tell("未找到可用的浏览器，请先安装或启用浏览器")
}
