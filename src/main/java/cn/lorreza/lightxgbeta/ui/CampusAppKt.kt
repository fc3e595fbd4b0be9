/*
 * Root composable that decides which screen fills the app and keeps a small string-route back
 * stack. `page` empty means the main tabs; any other value is a sub-page route, and `navigate` and
 * `backOneStep` push and pop `pageHistory`. `openFeature` sends a feature id to an app launch, an
 * in-app route or an external link, and home shortcuts reach it only after a one-time intro
 * dialog. Back presses either pop the stack, save the home layout draft first, or need a second
 * press on the main tabs before the activity finishes.
 */
package cn.lorreza.lightxgbeta.ui

import android.Manifest
import android.app.Activity
import android.os.Build
import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import cn.lorreza.lightxgbeta.data.CampusRepository
import cn.lorreza.lightxgbeta.data.RequestDiagnostics
import cn.lorreza.lightxgbeta.domain.Course
import cn.lorreza.lightxgbeta.domain.ExitConfirmation
import cn.lorreza.lightxgbeta.domain.HomeModule
import cn.lorreza.lightxgbeta.navigation.FeatureRegistry

@Composable
fun CampusApp(repository: CampusRepository) {
    val preferences = repository.preferences
    val context = LocalContext.current
    val loaded = repository.loaded
    var page by remember { mutableStateOf("") } // empty = main tabs; otherwise a sub-page route
    // Stack of routes to return to. Its last element is popped first, and an empty string in it
    // stands for the main tabs.
    var pageHistory by remember { mutableStateOf<List<String>>(emptyList()) }
    // Tabs 0 to 2 are chosen by the user; tab 3 shows onboarding and is also forced during
    // onboarding.
    var mainTab by remember { mutableIntStateOf(0) }
    var selectedCourse by remember { mutableStateOf<Course?>(null) }
    // Names of `HomeModule` values being arranged in the layout editor, turned back into enums
    // with `valueOf`; null when no draft exists.
    var layoutDraft by remember { mutableStateOf<ArrayList<String>?>(null) }
    // While true, `backOneStep` ignores back presses so that a second save cannot start over one
    // still running.
    var layoutSaving by remember { mutableStateOf(false) }
    val exitConfirmation = remember { ExitConfirmation() }
    var showShortcutIntro by remember { mutableStateOf(false) }
    // Local copy of the intro-seen flag, so the dialog stays hidden even before the persisted
    // preference update is visible.
    var shortcutIntroSeen by remember { mutableStateOf(false) }

    // 记录主界面状态，供诊断使用。
    SideEffect {
        // `onboardingStep < 6` is the same "still onboarding" test used to force tab 3 below.
        RequestDiagnostics.setMainScreen(repository.loaded, preferences.onboardingStep < 6, page, mainTab, selectedCourse != null)
    }
    var autoOpenedKind by remember { mutableIntStateOf(-1) }

    val notificationPermissionLauncher = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.RequestPermission(),
    ) { granted ->
        repository.tell(
            if (granted) "通知权限已开启"
            else "未开启通知，仍可在应用内查看数据",
        )
    }
    // `POST_NOTIFICATIONS` is a runtime permission only from Android 13 (TIRAMISU); older systems
    // just get an explanatory message.
    fun requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            repository.tell("此系统无需单独申请通知权限，可在系统通知设置中管理")
        }
    }

    // Title of the category picked in a VPN list, read by the `vpn:website` page.
    var vpnScope by remember { mutableStateOf("") }

    // Re-navigating to the current route is ignored, so the history gets no duplicate entries.
    // Example: from the main tabs, `navigate("settings:custom")` gives history `[""]`; then
    // `navigate("settings:home-modules")` gives `["", "settings:custom"]`.
    fun navigate(route: String) {
        if (page == route) return
        if (route == "settings:home-modules:edit") {
            // Entering the layout editor always starts a fresh draft from the stored module order.
            layoutDraft = ArrayList(repository.preferences.homeModules.map { it.name })
        }
        pageHistory = pageHistory + page
        page = route
    }

    // Pops one route. `lastOrNull().orEmpty()` returns to the main tabs when the history is
    // already empty.
    fun backOneStep() {
        if (page == "settings:home-modules:edit") {
            if (layoutSaving) return
            // A null draft falls back to the stored modules, which counts as unchanged.
            val draft = layoutDraft?.map { HomeModule.valueOf(it) } ?: repository.preferences.homeModules
            // With no change there is nothing to write, so the editor closes at once without
            // touching preferences.
            if (draft == repository.preferences.homeModules) {
                layoutDraft = null
                if (page == "settings:home-modules:edit") {
                    page = pageHistory.lastOrNull().orEmpty()
                    pageHistory = pageHistory.dropLast(1)
                }
                repository.tell("布局已生效!")
                return
            }
            layoutSaving = true
            // Persists the draft, and the page pops only in the success callback. The page is
            // re-checked there because that callback runs later, when the current page may differ.
            repository.update({ it.copy(homeModules = draft) }) {
                layoutDraft = null
                if (page == "settings:home-modules:edit") {
                    page = pageHistory.lastOrNull().orEmpty()
                    pageHistory = pageHistory.dropLast(1)
                }
                repository.tell("布局已生效!")
            }.invokeOnCompletion {
                // Registered on the value returned by `update`, so `layoutSaving` is cleared there
                // and not in the success callback.
                layoutSaving = false
            }
        } else {
            page = pageHistory.lastOrNull().orEmpty()
            pageHistory = pageHistory.dropLast(1)
        }
    }

    // Records the use first, then dispatches by id. `custom:` and `app:` prefixes take priority,
    // some ids are in-app routes, two are disabled with a message, `taobao`/`cainiao` need a user
    // link, and anything else goes through `FeatureRegistry`.
    val openFeature: (String) -> Unit = { id ->
        repository.used(id)
        if (id == "attendance") repository.tell("正在打开钉钉校园微应用…")

        when {
            id.startsWith("custom:") -> openCustom(context, repository, id)
            id.startsWith("app:") -> {
                // For example, `app:com.example.demo` becomes package `com.example.demo`.
                val packageName = id.removePrefix("app:")
                val launchIntent = context.packageManager.getLaunchIntentForPackage(packageName)
                if (launchIntent == null) {
                    repository.tell("未找到该应用启动入口")
                } else {
                    // `runCatching` turns an exception thrown by `startActivity` into a message
                    // instead of a crash.
                    val opened = runCatching { context.startActivity(launchIntent) }.isSuccess
                    if (!opened) repository.tell("应用暂时无法打开")
                }
            }
            // These ids match route cases in the page `when` below.
            id in listOf("electricity", "ai", "food", "learning") -> navigate(id)
            id in listOf("takeaway", "water") -> repository.tell("由于小程序管理者未开放 URL Scheme，这个功能暂时废弃")
            id in listOf("taobao", "cainiao") -> {
                val v = preferences.customLinks[id]
                // A missing or blank link sends the user to the link settings page to enter one.
                if (v.isNullOrBlank()) {
                    navigate("settings:links")
                } else {
                    val feature = FeatureRegistry.find(id)
                    // The registry entry is copied with the user's URL. An id with no registry
                    // entry does nothing and shows no message.
                    if (feature != null && !FeatureRegistry.openExternal(context, feature.copy(url = v))) {
                        repository.tell("页面未能打开，请核对链接")
                    }
                }
            }
            else -> {
                // Ids unknown to the registry are silently ignored.
                val feature = FeatureRegistry.find(id)
                if (feature != null && !FeatureRegistry.openExternal(context, feature)) {
                    repository.tell("未能打开${feature.title}，请确认已安装且链接可用")
                }
            }
        }
    }

    // Only the home screen's shortcuts come here; the education tab calls `openFeature` directly.
    fun useShortcut(id: String) {
        // The first shortcut use shows the intro dialog instead of opening the feature.
        if (!preferences.shortcutIntroSeen && !shortcutIntroSeen) {
            showShortcutIntro = true
            return
        }
        openFeature(id)
    }

    fun dismissShortcutIntro() {
        showShortcutIntro = false
        // Set locally before the asynchronous preference write, so the dialog is not shown again
        // in the meantime.
        shortcutIntroSeen = true
        repository.update { it.copy(shortcutIntroSeen = true) }
    }

    // The two handlers have opposite `enabled` conditions, so exactly one of them handles a back
    // press.
    BackHandler(enabled = page.isNotEmpty()) { backOneStep() }
    // 主界面上需连续返回两次才退出。
    BackHandler(enabled = page.isEmpty()) {
        // `elapsedRealtime` is monotonic, so changing the wall clock cannot affect the two-press
        // check.
        if (exitConfirmation.shouldExit(SystemClock.elapsedRealtime())) {
            (context as? Activity)?.finish()
        } else {
            repository.tell("再次返回退出")
        }
    }

    // The Box lets the shortcut dialog and the course sheet draw on top of whichever screen is
    // shown.
    Box {

    // A sub-page replaces the whole screen, tab bar included. An unrecognised route draws nothing
    // here, but back still pops it.
    if (page.isNotEmpty()) {
        when (page) {
            "settings:home-modules" -> HomeModuleGalleryScreen(repository, onBack = { backOneStep() })
            "settings:home-modules:edit" -> HomeModuleLayoutScreen(
                repository = repository,
                draft = layoutDraft,
                saving = layoutSaving,
                onDraftChange = { layoutDraft = it },
                onOpenGallery = { backOneStep(); navigate("settings:home-modules") },
                onBack = ::backOneStep,
            )
            "settings:password" -> PasswordScreen(repository, onBack = ::backOneStep)
            "settings:password:change" -> PasswordChangeScreen(repository, onBack = ::backOneStep)
            "settings:eudic" -> EudicSettingsScreen(repository, onBack = ::backOneStep)
            "settings:developers" -> DeveloperScreen(onBack = ::backOneStep, onOpenLogs = { navigate("settings:diagnostics") })
            "settings:diagnostics" -> DiagnosticsScreen(onBack = ::backOneStep)
            "settings:links" -> CustomLinksScreen(repository, onBack = ::backOneStep)
            "settings:custom" -> CustomSettingsScreen(repository, onOpenLinks = { navigate("settings:links") }, onOpenHomeModules = { navigate("settings:home-modules") }, onBack = ::backOneStep)
            "settings:visual" -> VisualSettingsScreen(repository, onBack = ::backOneStep)
            "settings:maintenance" -> MaintenanceScreen(
                repository = repository,
                onOpenPrivacy = { navigate("settings:privacy") },
                onOpenDisclaimer = { navigate("settings:disclaimer") },
                onOpenUpdateSettings = { navigate("settings:update-settings") },
                onOpenDeveloper = { navigate("settings:developers") },
                onBack = ::backOneStep,
            )
            "settings:update-settings" -> UpdateSettingsScreen(repository, onOpenUpdate = { navigate("settings:app-update") }, onBack = ::backOneStep)
            "settings:app-update" -> AppUpdateScreen(repository, modifier = Modifier.fillMaxSize(), onBack = ::backOneStep)
            "settings:vpn" -> VpnScreen(repository, onBack = ::backOneStep)
            "settings:faq" -> FaqScreen(onBack = ::backOneStep)
            "settings:privacy" -> PrivacyPolicyScreen(repository, onBack = ::backOneStep, developerMode = preferences.developerModeUnlocked)
            "settings:disclaimer" -> DisclaimerScreen(repository, onBack = ::backOneStep, developerMode = preferences.developerModeUnlocked)
            "settings:personal" -> PersonalSettingsScreen(repository, onBack = ::backOneStep)
            "settings:scope" -> ScopeSettingsScreen(repository, onBack = ::backOneStep)
            "settings:ai" -> AiSettingsScreen(repository, onBack = ::backOneStep)
            "settings:icon" -> IconSettingsScreen(repository, onBack = ::backOneStep)
            "settings:changelog" -> ChangelogScreen(repository, onBack = ::backOneStep)
            "electricity" -> ElectricityScreen(repository, onBack = ::backOneStep)
            "ai" -> AiScreen(repository, onBack = ::backOneStep, onOpenSettings = { navigate("settings:ai") })
            "food" -> FoodScreen(repository, onBack = ::backOneStep)
            "learning" -> LearningScreen(repository, onBack = ::backOneStep)
            "vpn:campus" -> VpnListScreen("校内地址", VpnTarget.campusCategories(), onSelect = { vpnScope = it.title; navigate("vpn:website") }, onBack = ::backOneStep)
            "vpn:all" -> VpnListScreen("全部可用VPN地址及网站", VpnTarget.categories(), onSelect = { vpnScope = it.title; navigate("vpn:website") }, onBack = ::backOneStep)
            "vpn:website" -> VpnWebsiteScreen(repository, vpnScope, onBack = ::backOneStep)
        }
    } else Column(Modifier.fillMaxSize()) {
        // Once data is loaded and onboarding is unfinished, tab 3 is forced whatever `mainTab`
        // holds. Example: loaded, step 2, `mainTab` 0 gives onboarding. Before loading finishes,
        // `mainTab` is used as is.
        when (if (loaded && preferences.onboardingStep < 6) 3 else mainTab) {
            0 -> {
                // The refresh indicator follows `repository.isRefreshing`, and a pull calls
                // `manualRefresh`.
                com.google.accompanist.swiperefresh.SwipeRefresh(
                    state = com.google.accompanist.swiperefresh.rememberSwipeRefreshState(repository.isRefreshing),
                    onRefresh = { repository.manualRefresh() },
                    modifier = Modifier.weight(1f),
                ) {
                    // Tapping a course only sets `selectedCourse`; the detail sheet below reacts
                    // to that state.
                    HomeScreen(repository, preferences, openFeature = { useShortcut(it) }, openVpn = { navigate("vpn:campus") }, openCourse = { selectedCourse = it }, modifier = Modifier.fillMaxSize())
                }
            }
            1 -> EducationScreen(repository, modifier = Modifier.weight(1f), onOpenFeature = openFeature)
            // Any route string from this screen goes straight into `navigate`, so it must match a
            // case in the page `when`.
            2 -> MeScreen(repository, onOpen = { route -> navigate(route) }, onCheckAppUpdate = { navigate("settings:app-update") }, modifier = Modifier.weight(1f))
            3 -> OnboardingScreen(repository, onRequestNotificationPermission = ::requestNotificationPermission, modifier = Modifier.weight(1f))
        }
        FloatingPillTabBar(
            selectedIndex = if (loaded && preferences.onboardingStep < 6) 3 else mainTab,
            showLearning = preferences.onlineMoodleUrl.isNotBlank(),
            showFood = preferences.mealBalanceEnabled || preferences.floorDoorClickEnabled,
            onSelect = {
                if (it != mainTab || page.isNotEmpty()) {
                    // Switching tabs clears the whole sub-page stack rather than pushing onto it.
                    page = ""
                    pageHistory = emptyList()
                    mainTab = it
                }
            },
        )
    }

    // Dismissing the dialog and pressing its button both persist the seen flag through
    // `dismissShortcutIntro`.
    if (showShortcutIntro) AlertDialog(
        onDismissRequest = ::dismissShortcutIntro,
        confirmButton = {
            TextButton(onClick = ::dismissShortcutIntro) {
                Text("确定")
            }
        },
        title = { Text("捷径说明") },
        text = { Text("内置单页:马上支持\n使用掌上石大:后续支持\n桌面快捷方式:不有趣暂不计划本功能") },
    )
    // The sheet stays over the current screen until dismissed, which clears `selectedCourse`.
    selectedCourse?.let { course -> CourseDetailSheet(course, onDismiss = { selectedCourse = null }) }
        } // end of outer Box
}
