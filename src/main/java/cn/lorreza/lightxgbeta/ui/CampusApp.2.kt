package cn.lorreza.lightxgbeta.ui

import android.Manifest
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import cn.lorreza.lightxgbeta.data.CampusRepository
import cn.lorreza.lightxgbeta.domain.Course
import cn.lorreza.lightxgbeta.domain.ExitConfirmation
import cn.lorreza.lightxgbeta.domain.Preferences
import cn.lorreza.lightxgbeta.domain.TodoFilter
import cn.lorreza.lightxgbeta.update.Announcement
import cn.lorreza.lightxgbeta.update.AnnouncementStore
import java.time.LocalDate
import java.time.LocalDateTime
import kotlinx.coroutines.delay

// Main screen body: state holders, startup effects, dialogs, announcements and
// the scaffold that hosts the page content.
@Composable
private fun CampusApp(repository: CampusRepository, preferences: Preferences, isDark: Boolean, modifier: Modifier, scheme: ColorScheme, flag: Boolean, source: BackdropSource) {
    var context = LocalContext.current
    var tabState = rememberSaveable { mutableIntStateOf(0) }
    // Route of the sub page shown above the tabs; blank when none is open.
    var subPageState = rememberSaveable { mutableStateOf("") }
    var subPageStackState = rememberSaveable { mutableStateOf(emptyList<String>()) }
    var holder = rememberSaveableStateHolder()
    var expiry = rememberAboutPageScrollExpiry(holder)
    var subPageFromState = rememberSaveable { mutableStateOf("") }
    var subPageClosingState = remember { mutableStateOf(false) }
    var nowState = remember { mutableStateOf(LocalDateTime.now()) }
    var selectedState = remember { mutableStateOf<Course?>(null) }
    // Origin of the quick setup completion animation; null while it is not shown.
    var quickSetupState = remember { mutableStateOf<Offset?>(null) }
    SideEffect {
        repository.updateVisibleScreen(preferences, tabState.intValue, subPageState.value, selectedState.value)
    }
    var scope = rememberCoroutineScope()
    var tickState = rememberSaveable { mutableIntStateOf(0) }
    // Runs only once data is loaded and onboardingStep is at least 6. It also re-runs whenever the
    // welcome flag or appLaunchTick changes.
    LaunchedEffect(repository.loaded, preferences.onboardingStep, preferences.welcomeExplorePending, repository.appLaunchTick) {
        if (repository.loaded && preferences.onboardingStep >= 6) {
            tickState.intValue += 1
            repository.onLaunch(context)
        }
    }
    var launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { granted -> repository.onPermissionResult(granted) }
    )
    // POST_NOTIFICATIONS is a runtime permission only from API 33. Older releases report it as
    // granted without asking.
    val requestNotificationPermission: () -> Unit = {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            repository.onPermissionResult(true)
        }
    }
    // Opening from a tab starts a fresh history and clears the origin. Opening from a sub page
    // pushes the current route, so Back returns to it.
    val openPage: (String) -> Unit = { route ->
        if (subPageState.value.isBlank()) {
            subPageFromState.value = ""
            subPageStackState.value = emptyList()
        } else {
            subPageStackState.value = subPageStackState.value + subPageState.value
        }
        subPageState.value = route
        repository.onPageOpened(context, preferences, route)
    }
    var leaveDialogState = rememberSaveable { mutableStateOf(false) }
    val controller = remember { SelfPromotionController() }
    val announcementController = remember { AnnouncementController() }
    var snapshot = AnnouncementStore.state.collectAsState()
    var checking = AnnouncementStore.checking.collectAsState()
    val shownState = remember { mutableStateOf(false) }
    // Same keys as the launch effect, but the announcement check runs without the loaded and
    // onboarding test.
    LaunchedEffect(repository.loaded, preferences.onboardingStep, preferences.welcomeExplorePending, repository.appLaunchTick) {
        repository.checkAnnouncements(context, preferences)
    }
    var leaveTargetState = rememberSaveable { mutableStateOf("") }
    // Keeps the clock used by the course views current.
    LaunchedEffect(Unit) {
        while (true) {
            nowState.value = LocalDateTime.now()
            // Sleeps until the next whole minute rather than a flat 60 s, so the clock changes on
            // the minute. At 12:00:42.300 the remainder is 42300, so the delay is 17700 ms. The
            // delay always falls between 1 and 60000 ms.
            delay(60_000L - System.currentTimeMillis() % 60_000L)
        }
    }
    LaunchedEffect(isDark) { applySystemBarStyle(context, isDark) }
    // The refresh re-runs when any of these keys changes. The canSync key is null when no account
    // matches activeAccount.
    LaunchedEffect(
        repository.loaded,
        repository.resumeTick,
        preferences.backgroundEnabled,
        preferences.classNotifications,
        preferences.classReminderMinutes,
        preferences.weatherNotifications,
        preferences.amapKey,
        preferences.cityCode,
        preferences.activeAccount,
        preferences.accounts.firstOrNull { it.id == preferences.activeAccount }?.canSync,
        repository.courses,
        preferences.semester,
        preferences.semesterConfirmed,
        preferences.homeworkNotifications,
        preferences.laundryNotifications,
        repository.learning.active,
        repository.learning.updated,
        repository.learningAccess.context
    ) {
        repository.refresh(context)
    }
    // A requested page replaces any open history on tab 0. The request is cleared afterwards so a
    // later re-run does not open it again.
    LaunchedEffect(repository.loaded, repository.requestedPage, preferences.onboardingStep) {
        val page = repository.requestedPage
        if (repository.loaded && preferences.onboardingStep >= 6 && !page.isNullOrBlank()) {
            tabState.intValue = 0
            subPageStackState.value = emptyList()
            subPageState.value = page
            repository.clearRequestedPage()
        }
    }
    LaunchedEffect(
        repository.loaded,
        preferences.onboardingStep,
        repository.resumeTick,
        repository.appLaunchTick,
        preferences.weatherNotifications,
        preferences.backgroundEnabled,
        preferences.amapKey,
        preferences.cityCode,
        preferences.activeAccount
    ) {
        repository.refreshWeather(preferences, context)
    }
    // Pops the route stack first. Only when the stack is empty does Back close the sub page,
    // setting the closing flag that onSubPageClosed later clears.
    BackHandler(enabled = subPageState.value.isNotBlank()) {
        val stack = subPageStackState.value
        if (stack.isNotEmpty()) {
            subPageState.value = stack.last()
            subPageStackState.value = stack.dropLast(1)
        } else {
            subPageClosingState.value = true
            subPageState.value = ""
            subPageFromState.value = ""
        }
        repository.clearRequestedPage()
    }
    val exitConfirmation = remember { ExitConfirmation() }
    // Resets exitConfirmation whenever the page, tab, resume tick or the setting changes.
    LaunchedEffect(subPageState.value, tabState.intValue, repository.resumeTick, preferences.confirmExitEnabled) {
        exitConfirmation.reset()
    }
    // While the keyboard is up, exit confirmation stays off and Back is left to the keyboard.
    val imeVisible = WindowInsets.ime.getBottom(LocalDensity.current) > 0
    val exitEnabled = repository.loaded && preferences.onboardingStep >= 6 && subPageState.value.isBlank() &&
        selectedState.value == null && !imeVisible && preferences.confirmExitEnabled
    // exitEnabled requires a blank sub page, so this handler and the sub page handler above are
    // never enabled together.
    BackHandler(enabled = exitEnabled) { exitConfirmation.request(context, repository) }
    Box(Modifier.fillMaxSize().observeSelfPromotion(controller), contentAlignment = Alignment.TopStart) {
        CampusBackground(if (isDark) preferences.darkBackground else preferences.lightBackground, if (isDark) preferences.darkCrop else preferences.lightCrop, isDark, modifier)
        // Navigation bar and keyboard insets are applied here. contentWindowInsets is zero, so the
        // Scaffold does not pad for them a second time.
        Scaffold(
            Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.navigationBars.union(WindowInsets.ime)),
            containerColor = Color.Transparent,
            contentColor = scheme.onSurface,
            contentWindowInsets = WindowInsets(0, 0, 0, 0),
            bottomBar = {
                if (subPageState.value.isBlank()) {
                    CampusBottomBar(
                        repository = repository,
                        preferences = preferences,
                        selectedTab = tabState.intValue,
                        onSelectTab = { tabState.intValue = it },
                        onOpenPage = openPage,
                        onLeaveRequest = { target ->
                            leaveTargetState.value = target
                            leaveDialogState.value = true
                        }
                    )
                }
            }
        ) { padding ->
            CampusPages(
                repository = repository,
                preferences = preferences,
                padding = padding,
                selectedTab = tabState.intValue,
                subPage = subPageState.value,
                subPageFrom = subPageFromState.value,
                subPageStack = subPageStackState.value,
                subPageClosing = subPageClosingState.value,
                now = nowState.value,
                isDark = isDark,
                flag = flag,
                source = source,
                holder = holder,
                expiry = expiry,
                scope = scope,
                onRequestNotifications = requestNotificationPermission,
                onOpenPage = openPage,
                onOpenCourse = { selectedState.value = it },
                onQuickSetupDone = { quickSetupState.value = it },
                onSubPageClosed = { subPageClosingState.value = false }
            )
        }
    }
    fun dismissLeaveDialog() {
        leaveDialogState.value = false
        leaveTargetState.value = ""
        repository.clearRequestedPage()
    }
    // While the quick setup completion shows, the dialog stays hidden but its state is kept, so it
    // appears once that finishes.
    if (leaveDialogState.value && quickSetupState.value == null) {
        CampusAlertDialog(
            ::dismissLeaveDialog,
            { Text("Leave this page?") },
            { Text("Unsaved changes will be lost.") },
            {
                // Leave discards the whole sub page history and shows only the target. A blank
                // target returns to the tabs.
                TextButton(onClick = {
                    val target = leaveTargetState.value
                    leaveDialogState.value = false
                    leaveTargetState.value = ""
                    subPageStackState.value = emptyList()
                    subPageFromState.value = ""
                    subPageState.value = target
                    repository.clearRequestedPage()
                }) { Text("Leave") }
            },
            {
                TextButton(onClick = {
                    leaveDialogState.value = false
                    leaveTargetState.value = ""
                    repository.clearRequestedPage()
                }) { Text("Stay") }
            }
        )
    }
    selectedState.value?.let { course ->
        val todoCounts = rememberCourseTodoCounts(repository)
        // preferences.semester must be an ISO date such as 2024-09-02; LocalDate.parse throws on
        // anything else.
        CourseDetails(
            course,
            nowState.value.toLocalDate(),
            LocalDate.parse(preferences.semester),
            preferences.semesterConfirmed,
            todoCounts[course.id],
            preferences.classReminderMinutes,
            { filter: TodoFilter ->
                repository.setTodoFilter(course.id, filter)
                // Drops the saved UI state kept under this course id before the course view
                // closes.
                holder.removeState(course.id)
                selectedState.value = null
                subPageStackState.value = emptyList()
                subPageFromState.value = preferences.activeAccount
                subPageState.value = "learning:todos"
            },
            { selectedState.value = null }
        )
    }
    if (subPageState.value != "settings:special-style-tests" && quickSetupState.value == null) {
        LearningVerificationPrompt(repository)
    }
    var welcomeDismissedState = rememberSaveable { mutableStateOf(false) }
    fun dismissWelcome() {
        welcomeDismissedState.value = true
        repository.finishWelcomeExplore()
    }
    // welcomeDismissedState hides the dialog at once, without waiting for welcomeExplorePending to
    // change.
    if (quickSetupState.value == null && repository.loaded && preferences.onboardingStep >= 6 &&
        preferences.welcomeExplorePending && !welcomeDismissedState.value && subPageState.value.isBlank() &&
        tabState.intValue == 0 && repository.pendingCourses == null && selectedState.value == null &&
        !leaveDialogState.value && repository.storageError.isBlank()
    ) {
        CampusAlertDialog(
            ::dismissWelcome,
            { Text("Welcome") },
            { Text("Take a look around.") },
            {
                TextButton(onClick = {
                    welcomeDismissedState.value = true
                    repository.finishWelcomeExplore()
                }) { Text("OK") }
            }
        )
    }
    if (repository.pendingCourses != null && subPageState.value != "settings:special-style-tests" && quickSetupState.value == null) {
        // The dismiss callback does nothing, so the dialog stays until Apply or Discard changes
        // pendingCourses.
        CampusAlertDialog(
            {},
            { Text("New timetable") },
            { Text(repository.pendingCoursesSummary()) },
            { TextButton(onClick = { repository.applyPendingCourses() }) { Text("Apply") } },
            { TextButton(onClick = { repository.discardPendingCourses() }) { Text("Discard") } }
        )
    }
    // Plain remember: after the activity is recreated, a non-blank storageError is shown again.
    var storageErrorDismissedState = remember { mutableStateOf(false) }
    // Announcements dismissed during this run are not offered again, even if the store still
    // reports them pending.
    val pendingAnnouncement: Announcement? = snapshot.value.pending(System.currentTimeMillis())
        ?.takeIf { it.id !in announcementController.dismissedThisRun }
    // No other prompt, page or dialog is in the way.
    val canPrompt = quickSetupState.value == null && repository.loaded && preferences.onboardingStep >= 6 &&
        subPageState.value.isBlank() && tabState.intValue == 0 && selectedState.value == null &&
        !leaveDialogState.value && !preferences.welcomeExplorePending && repository.pendingCourses == null &&
        repository.storageError.isBlank() && repository.learning.verification == null && !repository.schoolRefreshing
    // Also true while a check is running, before any announcement has arrived.
    val showAnnouncement = canPrompt && (pendingAnnouncement != null || checking.value) &&
        !shownState.value && !controller.visible
    SideEffect {
        announcementController.active = showAnnouncement && quickSetupState.value == null
    }
    DisposableEffect(Unit) {
        onDispose { }
    }
    // Unlike showAnnouncement, this does not require a pending announcement or a running check.
    val promptReady = canPrompt && !shownState.value && !controller.visible
    // Unlike openPage, this always clears the origin and does not call onPageOpened.
    fun openRoute(route: String) {
        if (subPageState.value.isNotBlank()) {
            subPageStackState.value = subPageStackState.value + subPageState.value
        }
        subPageFromState.value = ""
        subPageState.value = route
        repository.clearRequestedPage()
    }
    AnnouncementPrompt(repository, announcementController, pendingAnnouncement, promptReady, controller, ::openRoute)
    // Self promotion is offered only when no announcement is showing or waiting.
    SelfPromotion(repository, controller, canPrompt && !showAnnouncement && announcementController.shown == null)
    val noticeEnabled = quickSetupState.value == null && subPageState.value.isBlank() && selectedState.value == null &&
        !leaveDialogState.value && !controller.visible && repository.pendingCourses == null &&
        !preferences.welcomeExplorePending && !repository.schoolRefreshing && !showAnnouncement &&
        announcementController.shown == null
    // While this notice reports itself shown, shownState holds back the announcement and self
    // promotion prompts.
    NextWeekCourseNotice(repository, nowState.value.toLocalDate(), noticeEnabled, { shownState.value = it })
    if (repository.storageError.isNotBlank() && !storageErrorDismissedState.value && quickSetupState.value == null) {
        CampusAlertDialog(
            {},
            { Text("Storage error") },
            { Text(repository.storageError) },
            { TextButton(onClick = { storageErrorDismissedState.value = true }) { Text("OK") } }
        )
    }
    // Clearing the origin re-enables every dialog and prompt gated on quickSetupState being null.
    quickSetupState.value?.let { origin ->
        QuickSetupCompletion(
            origin,
            scheme.primary,
            {
                // Returns to the root of tab 0 with no course or sub page open.
                selectedState.value = null
                tabState.intValue = 0
                subPageStackState.value = emptyList()
                subPageState.value = ""
            },
            { quickSetupState.value = null }
        )
    }
}
