/*
 * Compose UI for the campus app. CampusApp builds a Material color scheme from preferences and
 * runs the update and compatibility checks. It then shows either the mandatory update screen or
 * campusAppBackdropContent, which keeps navigation in saveable state: the selected tab, the
 * current sub page route, a stack of earlier routes and the route it was opened from. Every
 * dialog, announcement and notice is gated by shared flags, so each waits until no page, course,
 * quick setup animation or other prompt is in the way. The home screen composables build the "now"
 * page from repository courses, weather and preferences, and Onboarding walks steps 0 to 5 through
 * repository calls. The many small top-level helpers read or write MutableState values and route
 * page changes through navigate and goBack.
 */
package cn.lorreza.lightxgbeta.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Image
import androidx.compose.foundation.LocalOverscrollFactory
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.lorreza.lightxgbeta.R
import cn.lorreza.lightxgbeta.data.CampusRepository
import cn.lorreza.lightxgbeta.data.RequestDiagnostics
import cn.lorreza.lightxgbeta.domain.Course
import cn.lorreza.lightxgbeta.domain.ExitConfirmation
import cn.lorreza.lightxgbeta.domain.Forecast
import cn.lorreza.lightxgbeta.domain.HomeModule
import cn.lorreza.lightxgbeta.domain.Preferences
import cn.lorreza.lightxgbeta.domain.QuickSetupState
import cn.lorreza.lightxgbeta.domain.SchoolClock
import cn.lorreza.lightxgbeta.domain.TodoFilter
import cn.lorreza.lightxgbeta.domain.Weather
import cn.lorreza.lightxgbeta.domain.WeatherCardStyle
import cn.lorreza.lightxgbeta.domain.homeModuleRows
import cn.lorreza.lightxgbeta.domain.showLearningOnHome
import cn.lorreza.lightxgbeta.navigation.CampusFeature
import cn.lorreza.lightxgbeta.navigation.FeatureRegistry
import cn.lorreza.lightxgbeta.update.Announcement
import cn.lorreza.lightxgbeta.update.AnnouncementSnapshot
import cn.lorreza.lightxgbeta.update.AnnouncementStore
import cn.lorreza.lightxgbeta.update.AppPreferences
import cn.lorreza.lightxgbeta.update.AppUpdateManager
import cn.lorreza.lightxgbeta.update.AppUpdateUi
import cn.lorreza.lightxgbeta.update.MandatoryUpdates
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Root composable: builds the color scheme from the user's preferences, runs the
// startup and resume update checks, and shows either the mandatory update screen
// or the main content with its backdrop sources.
@Composable
fun CampusApp(repository: CampusRepository) {
    val preferences = repository.preferences
    // Only the exact strings "dark" and "light" force a mode; any other stored value, including an
    // unknown one, follows the system setting.
    val darkTheme = when (preferences.theme) {
        "dark" -> true
        "light" -> false
        else -> isSystemInDarkTheme()
    }
    // Light and dark mode keep separate text tones, so switching the theme also switches which
    // tone, or none, is applied.
    val textTone = if (darkTheme) preferences.darkTextTone else preferences.lightTextTone
    // The scheme is rebuilt only when the mode, the accent or the chosen tone changes; other
    // preference changes reuse the remembered scheme.
    val scheme = remember(darkTheme, preferences.accent, textTone) {
        val accent = Color(preferences.accent)
        // Text on the accent is picked by brightness: an accent with luminance above 0.5 gets
        // black content and any darker accent gets white, so primary buttons stay readable
        // whatever accent the user picks.
        val contentColor = if (accent.luminance() > 0.5f) Color.Black else Color.White
        // Both branches set the accent as primary and the computed content color as onPrimary, and
        // each sets a fixed surface color for its mode.
        val baseScheme = if (darkTheme) darkColorScheme(
            primary = accent,
            onPrimary = contentColor,
            surface = Color(0xFF1B2633),
        ) else lightColorScheme(primary = accent, onPrimary = contentColor, surface = Color.White)
        // A set text tone replaces the content colors with that shade of grey.
        textTone?.let {
            // The tone is used as red, green and blue at once, so every "on" color in the copy
            // below is the same neutral grey.
            val value = it
            val contentOnSurface = Color(value, value, value)
            baseScheme.copy(
                onPrimaryContainer = contentOnSurface,
                onSecondaryContainer = contentOnSurface,
                onTertiaryContainer = contentOnSurface,
                onBackground = contentOnSurface,
                onSurface = contentOnSurface,
                onSurfaceVariant = contentOnSurface,
                inverseOnSurface = contentOnSurface,
            )
        } ?: baseScheme
    }
    // Everything below reads MaterialTheme.colorScheme, so it must stay inside this block to see
    // the accent and tone.
    MaterialTheme(colorScheme = scheme) {
        // Both flows are process-wide singletons; collecting them here recomposes the whole app
        // when a mandatory release appears or a business success is recorded.
        val mandatoryRelease by MandatoryUpdates.required.collectAsState()
        val mandatoryBusinessSuccess by MandatoryUpdates.businessSuccess.collectAsState()
        val context = LocalContext.current
        // The boolean key means the effect restarts only when a mandatory release appears or
        // disappears, not when a different release replaces it. The steps below run in a fixed
        // order and stop at the first gate that fails.
        LaunchedEffect(repository.loaded, mandatoryBusinessSuccess, mandatoryRelease != null, preferences.onboardingStep) {
            // Nothing runs until the repository has loaded; the effect re-runs once loaded flips
            // to true because it is a key.
            if (!repository.loaded) return@LaunchedEffect
            val validatedAtAppBusinessSuccess = mandatoryBusinessSuccess > 0L
            // Version compatibility is reconciled on every run, before any gate, so it also runs
            // while a mandatory update is pending.
            AndroidVersionCompatibility.reconcile(context, preferences)
            val startupRelease = mandatoryRelease
            // A pending mandatory release stops all further startup checks; the resume effect
            // below takes over checking in that state.
            if (startupRelease != null) return@LaunchedEffect
            // Reconciling after a business success also needs the user's startup check setting to
            // be on.
            if (validatedAtAppBusinessSuccess && AppPreferences.isStartupUpdateCheckEnabled(context)) {
                AppUpdateManager.reconcileAfterBusinessSuccess(context, preferences)
            }
            // Steps below need onboarding to have reached step 3 or later.
            if (preferences.onboardingStep < 3) return@LaunchedEffect
            // The day-based compatibility check runs even without a business success.
            AndroidVersionCompatibility.verifyAtDay(context, preferences)
            // Without a recorded business success, neither the startup update check nor the
            // notification permission check runs.
            if (!validatedAtAppBusinessSuccess) return@LaunchedEffect
            AppUpdateManager.checkStartup(context, preferences)
            NotificationPermissionCheck.run(context, repository.preferences)
        }
        // mandatoryRelease is read when the effect starts, so each resume re-checks silently only
        // while the mandatory screen is up.
        LaunchedEffect(repository.resumeTick) {
            if (mandatoryRelease == null) return@LaunchedEffect
            AppUpdateManager.checkStartupSilently(context)
        }
        // When a release is required, diagnostics are told the main screen is the mandatory update
        // view, and the early return keeps all backdrops and main content out of composition.
        if (mandatoryRelease != null) {
            SideEffect {
                RequestDiagnostics.setMainScreen(true, false, "mandatory-update", 0)
            }
            // The delegated state is read once into a local so the screen receives the same
            // non-null value that passed the check above.
            val release = mandatoryRelease!!
            MandatoryUpdateScreen(release)
            return@MaterialTheme
        }
        // The first backdrop records the background through the modifier passed to
        // CampusBackground; NowScreen later takes it as LocalBackdropSources.current.first(), so
        // it must stay first in the list.
        val backdrop = rememberBackdrop()
        val modifier = remember(backdrop) { Modifier.recordBackdrop(backdrop) }
        // The second backdrop is filled by the content layer and passed down as the blur source;
        // it only joins the shared list when real-time Gaussian blur is on.
        val blurBackdrop = rememberBackdrop()
        val realtimeGaussianBlur = preferences.realtimeGaussianBlur
        // Keyed on both backdrops and the blur flag, so consumers get a new list only when blur is
        // toggled.
        val backdropSources = remember(backdrop, blurBackdrop, realtimeGaussianBlur) {
            if (realtimeGaussianBlur) {
                listOf(backdrop, blurBackdrop)
            } else {
                listOf(backdrop)
            }
        }
        // Overscroll effects are switched off for the whole subtree by providing a null factory,
        // and module opacity set here is read by the weather card for its image and tint alphas.
        CompositionLocalProvider(
            LocalContentColor provides scheme.onSurface,
            LocalBackdropSources provides backdropSources,
            LocalOverscrollFactory provides null,
            LocalContentModuleOpacity provides preferences.contentModuleOpacity,
        ) {
            // The blur flag and blur backdrop are passed on as flag and source to CampusPages.
            campusAppBackdropContent(repository, preferences, darkTheme, modifier, scheme, realtimeGaussianBlur, blurBackdrop)
        }
    }
}

// Main screen body: state holders, startup effects, dialogs, announcements and
// the scaffold that hosts the page content.
@Composable
private fun campusAppBackdropContent(repository: CampusRepository, preferences: Preferences, isDark: Boolean, modifier: Modifier, scheme: ColorScheme, flag: Boolean, source: BackdropSource) {
    // All navigation state lives here. Tab, route, stack, origin and the leave and welcome flags
    // use rememberSaveable and survive recreation; closing, clock, selected course and quick setup
    // origin use plain remember and reset.
    var context = LocalContext.current
    // Tab 0 is the home tab; quick setup completion and the welcome and announcement gates all
    // check for it.
    var tabState = rememberSaveable { mutableIntStateOf(0) }
    // Route of the sub page shown above the tabs; blank when none is open.
    var subPageState = rememberSaveable { mutableStateOf("") }
    // Routes below the current one, oldest first; back pops the last entry and makes it current.
    var subPageStackState = rememberSaveable { mutableStateOf(emptyList<String>()) }
    var holder = rememberSaveableStateHolder()
    // The expiry object shares the saveable holder, and pages clear their entries through
    // expiryEffect when they leave.
    var expiry = rememberAboutPageScrollExpiry(holder)
    var subPageFromState = rememberSaveable { mutableStateOf("") }
    // Set by back when the last page closes, so CampusPages can run its exit while the route is
    // already blank; CampusPages clears it through onSubPageClosed.
    var subPageClosingState = remember { mutableStateOf(false) }
    // Current time, refreshed every minute by the effect below and passed to pages and the course
    // dialog.
    var nowState = remember { mutableStateOf(LocalDateTime.now()) }
    // A non-null course shows CourseDetails over everything, disables the exit confirmation and
    // blocks the welcome, announcement and notice prompts.
    var selectedState = remember { mutableStateOf<Course?>(null) }
    // Origin of the quick setup completion animation; null while it is not shown.
    var quickSetupState = remember { mutableStateOf<Offset?>(null) }
    // Runs after every successful composition, so the repository always knows the current tab,
    // route and open course.
    SideEffect {
        repository.updateVisibleScreen(preferences, tabState.intValue, subPageState.value, selectedState.value)
    }
    var scope = rememberCoroutineScope()
    var tickState = rememberSaveable { mutableIntStateOf(0) }
    // After onboarding (step 6 or more), onLaunch runs each time loading finishes, the welcome
    // flag or step changes, or the repository bumps appLaunchTick.
    LaunchedEffect(repository.loaded, preferences.onboardingStep, preferences.welcomeExplorePending, repository.appLaunchTick) {
        if (repository.loaded && preferences.onboardingStep >= 6) {
            tickState.intValue += 1
            repository.onLaunch(context)
        }
    }
    // The permission result goes straight to the repository whether the user grants or denies.
    var launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { granted -> repository.onPermissionResult(granted) }
    )
    // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU); earlier versions
    // grant notifications at install, so the request is reported as granted without a dialog.
    val requestNotificationPermission: () -> Unit = {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            repository.onPermissionResult(true)
        }
    }
    // From the tab level a new history starts, with an empty stack and no origin; from a sub page
    // the current route is pushed. Example: tab, then "settings", then "settings:display" leaves
    // the stack ["settings"] and "settings:display" current, and back returns to "settings".
    val openPage: (String) -> Unit = { route ->
        if (subPageState.value.isBlank()) {
            subPageFromState.value = ""
            subPageStackState.value = emptyList()
        } else {
            // A new list is assigned rather than mutated so the state change is seen and saved.
            subPageStackState.value = subPageStackState.value + subPageState.value
        }
        subPageState.value = route
        repository.onPageOpened(context, preferences, route)
    }
    // Saved across recreation together with leaveTargetState, so a pending leave question survives
    // rotation.
    var leaveDialogState = rememberSaveable { mutableStateOf(false) }
    // Both controllers are per composition: the self-promotion one tracks whether its prompt is
    // visible, and the announcement one remembers ids dismissed during this run and which
    // announcement is shown.
    val controller = remember { SelfPromotionController() }
    val announcementController = remember { AnnouncementController() }
    var snapshot = AnnouncementStore.state.collectAsState()
    var checking = AnnouncementStore.checking.collectAsState()
    // Set through NextWeekCourseNotice's callback; while true, announcements and self-promotion
    // wait.
    val shownState = remember { mutableStateOf(false) }
    // Same keys as the launch effect, so announcements are checked again after load, onboarding
    // changes and each app launch tick.
    LaunchedEffect(repository.loaded, preferences.onboardingStep, preferences.welcomeExplorePending, repository.appLaunchTick) {
        repository.checkAnnouncements(context, preferences)
    }
    var leaveTargetState = rememberSaveable { mutableStateOf("") }
    // Keeps the clock used by the course views current.
    LaunchedEffect(Unit) {
        // The loop lives as long as this composable; LaunchedEffect cancels it on leave, which
        // ends the delay.
        while (true) {
            nowState.value = LocalDateTime.now()
            // Sleeps until the next whole minute of epoch time. Example: at 45,300 ms past a
            // minute, 60,000 − 45,300 = 14,700 ms, so the clock updates on the minute rather than
            // drifting by a minute from whenever the screen opened.
            delay(60_000L - System.currentTimeMillis() % 60_000L)
        }
    }
    // Re-applies the system bar style only when the theme's darkness changes.
    LaunchedEffect(isDark) { statusBarStyle(context, isDark) }
    // Any change to these keys cancels a running refresh and starts a new one, so switching
    // account, semester, notification settings or the learning context always reschedules with
    // current data.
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
        // Receives the context so the repository can reach platform services.
        repository.refresh(context)
    }
    // A requested page (from a notification or a launcher entry) replaces any open history; a
    // "tab:N" request selects that tab. The request is cleared afterwards so a later re-run does not
    // open it again.
    LaunchedEffect(repository.loaded, repository.requestedPage, preferences.onboardingStep) {
        requestedPage(repository, preferences, subPageStackState, subPageState, tabState)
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
    // Enabled only while a sub page is open. Otherwise the exit confirmation handler below,
    // registered later, is the one that runs.
    BackHandler(enabled = subPageState.value.isNotBlank()) {
        val stack = subPageStackState.value
        // With history, back returns to the previous route instead of closing the page layer.
        if (stack.isNotEmpty()) {
            subPageState.value = stack.last()
            subPageStackState.value = stack.dropLast(1)
        } else {
            // Closing is flagged before the route is blanked, so the page layer can still animate
            // out.
            subPageClosingState.value = true
            subPageState.value = ""
            subPageFromState.value = ""
        }
        // Clearing the request keeps the requested page effect from reopening the page just
        // closed.
        repository.clearRequestedPage()
    }
    // One confirmation object lives for the composition; its state carries across back presses
    // until reset.
    val exitConfirmation = remember { ExitConfirmation() }
    // Changing page, tab or the setting, or resuming, clears any confirmation in progress, so a
    // back press before navigating does not count toward exiting after it.
    LaunchedEffect(subPageState.value, tabState.intValue, repository.resumeTick, preferences.confirmExitEnabled) {
        exitConfirmation.reset()
    }
    // The keyboard counts as visible whenever the IME inset has a bottom height above zero.
    val imeVisible = WindowInsets.ime.getBottom(LocalDensity.current) > 0
    // The exit prompt only takes back presses on a tab page after onboarding, with no course open
    // and no keyboard, and only when the user turned it on; otherwise the system back behavior
    // applies.
    val exitEnabled = repository.loaded && preferences.onboardingStep >= 6 && subPageState.value.isBlank() &&
        selectedState.value == null && !imeVisible && preferences.confirmExitEnabled
    BackHandler(enabled = exitEnabled) { exitConfirmation.request(context, repository) }
    // The self-promotion observer wraps the whole screen so the controller sees it, and the
    // top-start alignment lets the background and scaffold overlap.
    Box(Modifier.fillMaxSize().observeSelfPromotion(controller), contentAlignment = Alignment.TopStart) {
        // Background image and crop are chosen per theme; the modifier records this layer into the
        // main backdrop used by frosted surfaces.
        CampusBackground(if (isDark) preferences.darkBackground else preferences.lightBackground, if (isDark) preferences.darkCrop else preferences.lightCrop, isDark, modifier)
        // Navigation bar and keyboard insets are applied once here; the Scaffold's own insets are
        // zeroed so they are not added twice, and the transparent container lets the background
        // show through.
        Scaffold(
            Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.navigationBars.union(WindowInsets.ime)),
            containerColor = Color.Transparent,
            contentColor = scheme.onSurface,
            contentWindowInsets = WindowInsets(0, 0, 0, 0),
            bottomBar = {
                if (subPageState.value.isBlank()) {
                    // The bottom bar exists only on tab pages; any open route removes it, and
                    // CampusPages then takes the full height.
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
    // Used as the dialog's outside-tap dismissal; it behaves like Stay and also drops any
    // requested page that caused the prompt.
    fun dismissLeaveDialog() {
        leaveDialogState.value = false
        leaveTargetState.value = ""
        repository.clearRequestedPage()
    }
    // The leave dialog waits while the quick setup animation runs; the saved flag keeps it pending
    // until then.
    if (leaveDialogState.value && quickSetupState.value == null) {
        CampusAlertDialog(
            ::dismissLeaveDialog,
            { Text("Leave this page?") },
            { Text("Unsaved changes will be lost.") },
            {
                // Leave discards the stack and origin and makes the stored target the only page,
                // so back from it returns to the tabs.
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
                // Stay keeps the current page and history and only drops the target.
                TextButton(onClick = {
                    leaveDialogState.value = false
                    leaveTargetState.value = ""
                    repository.clearRequestedPage()
                }) { Text("Stay") }
            }
        )
    }
    // The course is read from state each composition; setting it to null removes the dialog. The
    // semester string must be an ISO yyyy-MM-dd date, since LocalDate.parse throws on any other
    // form.
    selectedState.value?.let { course ->
        val todoCounts = rememberCourseTodoCounts(repository)
        CourseDetails(
            course,
            nowState.value.toLocalDate(),
            LocalDate.parse(preferences.semester),
            preferences.semesterConfirmed,
            todoCounts[course.id],
            preferences.classReminderMinutes,
            { filter: TodoFilter ->
                repository.setTodoFilter(course.id, filter)
                holder.removeState(course.id)
                selectedState.value = null
                subPageStackState.value = emptyList()
                subPageFromState.value = preferences.activeAccount
                subPageState.value = "learning:todos"
            },
            { selectedState.value = null }
        )
    }
    // The learning verification prompt is hidden on the style test page and during the quick setup
    // animation.
    if (subPageState.value != "settings:special-style-tests" && quickSetupState.value == null) {
        LearningVerificationPrompt(repository)
    }
    // Local dismissal hides the welcome at once; dismissWelcome below also tells the repository to
    // finish it.
    var welcomeDismissedState = rememberSaveable { mutableStateOf(false) }
    fun dismissWelcome() {
        welcomeDismissedState.value = true
        repository.finishWelcomeExplore()
    }
    // The welcome shows only on the home tab after onboarding while the repository still marks
    // exploring as pending, and only when no page, course, timetable conflict, leave dialog,
    // storage error or quick setup animation is present.
    if (quickSetupState.value == null && repository.loaded && preferences.onboardingStep >= 6 &&
        preferences.welcomeExplorePending && !welcomeDismissedState.value && subPageState.value.isBlank() &&
        tabState.intValue == 0 && repository.pendingCourses == null && selectedState.value == null &&
        !leaveDialogState.value && repository.storageError.isBlank()
    ) {
        // Both the outside tap and the button dismiss the welcome the same way.
        CampusAlertDialog(
            ::dismissWelcome,
            ComposableSingletonsCampusApp.welcomeTitleText,
            ComposableSingletonsCampusApp.welcomeBodyText,
            {
                TextButton(onClick = {
                    welcomeDismissedState.value = true
                    repository.finishWelcomeExplore()
                }, content = ComposableSingletonsCampusApp.startExploringText)
            }
        )
    }
    // The empty dismiss lambda means the timetable conflict cannot be closed by tapping outside;
    // the user must apply the school data or keep the manual edits.
    if (repository.pendingCourses != null && subPageState.value != "settings:special-style-tests" && quickSetupState.value == null) {
        CampusAlertDialog(
            {},
            ComposableSingletonsCampusApp.timetableChangedText,
            { Text(repository.pendingCoursesSummary()) },
            { TextButton(onClick = { repository.applyPendingCourses() }, content = ComposableSingletonsCampusApp.useSchoolDataText) },
            { TextButton(onClick = { repository.discardPendingCourses() }, content = ComposableSingletonsCampusApp.keepManualEditsText) }
        )
    }
    // Plain remember, so a dismissed storage error shows again after the activity is recreated if
    // the repository still reports it.
    var storageErrorDismissedState = remember { mutableStateOf(false) }
    // An announcement counts as pending for the current time unless its id was dismissed earlier
    // in this run.
    val pendingAnnouncement: Announcement? = snapshot.value.pending(System.currentTimeMillis())
        ?.takeIf { it.id !in announcementController.dismissedThisRun }
    // No other prompt, page or dialog is in the way.
    val canPrompt = quickSetupState.value == null && repository.loaded && preferences.onboardingStep >= 6 &&
        subPageState.value.isBlank() && tabState.intValue == 0 && selectedState.value == null &&
        !leaveDialogState.value && !preferences.welcomeExplorePending && repository.pendingCourses == null &&
        repository.storageError.isBlank() && repository.learning.verification == null && !repository.schoolRefreshing
    // An announcement is wanted while one is pending or a check is still running, but never
    // alongside the next-week notice or the self-promotion prompt.
    val showAnnouncement = canPrompt && (pendingAnnouncement != null || checking.value) &&
        !shownState.value && !controller.visible
    // The controller's active flag is pushed after composition, and it is false during the quick
    // setup animation even when showAnnouncement is true.
    SideEffect {
        announcementController.active = showAnnouncement && quickSetupState.value == null
    }
    DisposableEffect(Unit) {
        onDispose { }
    }
    // Unlike showAnnouncement, readiness does not need a pending announcement; AnnouncementPrompt
    // receives the announcement separately.
    val promptReady = canPrompt && !shownState.value && !controller.visible
    // Opens a route from an announcement: the current page is pushed if there is one, the origin
    // is always cleared, and any requested page is dropped so it does not reopen later.
    fun openRoute(route: String) {
        if (subPageState.value.isNotBlank()) {
            subPageStackState.value = subPageStackState.value + subPageState.value
        }
        subPageFromState.value = ""
        subPageState.value = route
        repository.clearRequestedPage()
    }
    // The prompt gets the self-promotion controller as well, so the two can check each other's
    // visibility.
    AnnouncementPrompt(repository, announcementController, pendingAnnouncement, promptReady, controller, ::openRoute)
    // Self-promotion is allowed only when prompting is possible and no announcement is wanted or
    // shown.
    SelfPromotion(repository, controller, canPrompt && !showAnnouncement && announcementController.shown == null)
    // The next-week notice yields to every page, dialog, welcome, school refresh and announcement;
    // it is not limited to the home tab.
    val noticeEnabled = quickSetupState.value == null && subPageState.value.isBlank() && selectedState.value == null &&
        !leaveDialogState.value && !controller.visible && repository.pendingCourses == null &&
        !preferences.welcomeExplorePending && !repository.schoolRefreshing && !showAnnouncement &&
        announcementController.shown == null
    // The notice reports its visibility through the callback; that flag then holds back
    // announcements and self-promotion.
    NextWeekCourseNotice(repository, nowState.value.toLocalDate(), noticeEnabled, { shownState.value = it })
    // The storage error dialog also has no outside dismissal; only the keep button hides it.
    if (repository.storageError.isNotBlank() && !storageErrorDismissedState.value && quickSetupState.value == null) {
        CampusAlertDialog(
            {},
            ComposableSingletonsCampusApp.storageErrorTitleText,
            { Text(repository.storageError) },
            { TextButton(onClick = { storageErrorDismissedState.value = true }, content = ComposableSingletonsCampusApp.keepDataForLaterText) }
        )
    }
    // While an origin is set, every gated dialog above stays hidden.
    quickSetupState.value?.let { origin ->
        QuickSetupCompletion(
            origin,
            scheme.primary,
            {
                // The first callback resets to the home tab with no course, history or page, so
                // the screen shows home when the animation ends.
                selectedState.value = null
                tabState.intValue = 0
                subPageStackState.value = emptyList()
                subPageState.value = ""
            },
            { quickSetupState.value = null }
        )
    }
}

// Bottom navigation bar of the CampusApp screen, and the scaffold body with its loading,
// onboarding and page-transition states.
@Composable
private fun bottomBarContent(
    repository: CampusRepository,
    preferences: Preferences,
    selectedTab: MutableIntState,
    sheetOpen: MutableState<Boolean>,
    dialogOpen: MutableState<Boolean>,
    onAction: (String) -> Unit,
    query: MutableState<String>,
) {
    // The bar is only shown on the main pages, and hidden while the keyboard is open
    val showNavigation = repository.loaded && preferences.onboardingStep >= 6 && searchQuery(query).isBlank() &&
        WindowInsets.ime.getBottom(LocalDensity.current) == 0
    // The three shortcut callbacks run the single, double and long press actions stored in
    // preferences, and the blur, resolution and liquid glass settings pass straight through.
    if (showNavigation) {
        GlassNavigation(
            currentTab(selectedTab),
            { setCurrentTab(selectedTab, it) },
            { useShortcut(preferences, onAction, sheetOpen, dialogOpen, preferences.singleAction) },
            { useShortcut(preferences, onAction, sheetOpen, dialogOpen, preferences.doubleAction) },
            { useShortcut(preferences, onAction, sheetOpen, dialogOpen, preferences.longAction) },
            preferences.navigationBlur,
            preferences.shortcutBlur,
            preferences.blurResolutionScale,
            preferences.liquidGlassEnabled
        )
    }
}

/**
 * The body shows a spinner until loaded and then onboarding below step 6, except that a "dorm"
 * query lets the dorm page show during onboarding. After that, content animates between (query,
 * tab) pairs.
 */
@Composable
private fun scaffoldContent(
    repository: CampusRepository,
    preferences: Preferences,
    onBack: () -> Unit,
    query: MutableState<String>,
    history: MutableState<ArrayList<String>>,
    results: MutableState<List<String>>,
    quickOpen: Boolean,
    backdropSource: BackdropSource,
    selectedTab: MutableIntState,
    aboutScrollExpiry: AboutPageScrollExpiry,
    stateHolder: SaveableStateHolder,
    pageFlag: Boolean,
    onAction: (String) -> Unit,
    scope: CoroutineScope,
    extraState: MutableState<*>,
    extraState1: MutableState<*>,
    extraState2: MutableState<*>,
    extraState3: MutableState<*>,
    padding: PaddingValues,
) {
    // Returning early keeps everything else out of composition until data has loaded.
    if (!repository.loaded) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
        return
    }
    // Onboarding's dorm button navigates to "dorm", which is the one query that lets the main
    // content replace onboarding before step 6.
    if (preferences.onboardingStep < 6 && searchQuery(query) != "dorm") {
        Onboarding(repository, onBack) { navigate(repository, query, history, results, "dorm") }
        return
    }

    // Both query and tab are part of the target, so either change runs the page transition.
    val transitionTarget = searchQuery(query) to currentTab(selectedTab)
    // The backdrop is recorded from this content only when quickOpen is true.
    val backdropX = Modifier.fillMaxSize().then(
        if (quickOpen) Modifier.recordBackdrop(backdropSource) else Modifier
    )

    // Enter fades in over 120 ms and slides over 140 ms; exit fades over 80 ms and slides over 110
    // ms, so the old page clears first.
    AnimatedContent(
        targetState = transitionTarget,
        modifier = backdropX,
        transitionSpec = {
            (fadeIn(tween(120)) + slideInHorizontally(tween(140)) {
                // Returning to a blank query enters from the left and leaving for a page enters
                // from the right, by a thirtieth of the width. Example: at 1080 px wide the offset
                // is 36 px.
                if (targetState.first.isBlank()) -it / 30 else it / 30
            }) togetherWith (fadeOut(tween(80)) + slideOutHorizontally(tween(110)) {
                // The exit slides the opposite way by the same amount, and the zero-length size
                // tween with clipping off makes size changes snap while content may draw outside
                // the bounds.
                if (targetState.first.isBlank()) it / 30 else -it / 30
            }) using SizeTransform(clip = false) { _, _ -> tween(0) }
        },
        label = "pageTransition"
    ) {

    }
}

// Lists the courses that only appear in the downloaded data and those that only appear in the current timetable.
@Composable
private fun courseDifferences(repository: CampusRepository) {
    // The list is capped at 300 dp and scrolls, so a long difference list still fits inside a
    // dialog.
    Column(Modifier.heightIn(max = 300.dp).verticalScroll(rememberScrollState()), Arrangement.Top, Alignment.Start) {
        Text("下载数据与手动编辑不同，选择前不会覆盖。")
        (repository.pendingCourses ?: emptyList()).filter { it !in repository.courses }.forEach {
            Text("学校：${it.name} 周${it.weekday} 第${it.firstPeriod}—${it.lastPeriod}节 ${it.room}", Modifier.padding(top = 8.dp))
        }
        // The reverse check lists current courses with no equal downloaded course, so a changed
        // course appears once on each side.
        repository.courses.filter { it !in (repository.pendingCourses ?: emptyList()) }.forEach {
            Text("当前：${it.name} 周${it.weekday} 第${it.firstPeriod}—${it.lastPeriod}节 ${it.room}", Modifier.padding(top = 8.dp))
        }
    }
}
/**
 * Passing true keeps the downloaded timetable.
 */
@Composable
private fun resolveKeepPendingButton(repository: CampusRepository) = TextButton(onClick = { repository.resolveCourseConflict(true) }) { Text("保留下载") }
/**
 * Passing false keeps the manual timetable.
 */
@Composable
private fun resolveKeepCurrentButton(repository: CampusRepository) = TextButton(onClick = { repository.resolveCourseConflict(false) }) { Text("保留手动") }
/**
 * These small getters and setters let the screen lambdas change state without capturing delegates.
 */
private fun isBlockingState(state: MutableState<Boolean>) = state.value
private fun setBlockingState(state: MutableState<Boolean>, blocking: Boolean) { state.value = blocking }
// Announcements stay blocked while an offset is set, an update blocks, or another announcement is shown.
private fun updateAnnouncementBlocking(updateBlocking: Boolean, controller: AnnouncementController, exitState: MutableState<Offset?>) { AppUpdateUi.setAnnouncementBlocking(exitState.value != null || updateBlocking || controller.shown != null) }
private fun forwardFlag(state: MutableState<Boolean>, value: Boolean) = setBlockingState(state, value)
private fun emptyAction() {}
@Composable
private fun storageErrorText(repository: CampusRepository) = Text(repository.storageError)
@Composable
private fun confirmFlagButton(state: MutableState<Boolean>) = TextButton(onClick = { state.value = true }) { Text("确认") }
/**
 * Clears the review course, sets the widget course index back to 0 and empties the reminder list
 * and draft.
 */
private fun resetCampusState(deadlineToReview: MutableState<Course?>, homeWidgetCourse: MutableIntState, courseReminderMinutes: MutableState<List<String>>, courseReminderDraft: MutableState<String>) { deadlineToReview.value = null; homeWidgetCourse.intValue = 0; courseReminderMinutes.value = emptyList(); courseReminderDraft.value = "" }
private fun clearOffset(state: MutableState<Offset?>) { state.value = null }

/**
 * Home tab content. It computes today's courses and a greeting variant, builds the course card and
 * quick entry row, and hands them to CustomHomeScreen inside a pull-to-refresh box with its own
 * content backdrop.
 */
@Composable
internal fun NowScreen(
    repository: CampusRepository,
    dark: Boolean,
    now: LocalDateTime,
    open: (String) -> Unit,
    course: (Course) -> Unit,
    refresh: () -> Unit,
    keys: () -> Unit,
    dorm: () -> Unit,
    semester: () -> Unit,
    quickSetup: () -> Unit
) {
    // Courses are listed only after the semester start is confirmed; otherwise today is empty and
    // the course card asks for the semester. The list is recomputed only when courses, semester or
    // the date changes, not every minute.
    val today = remember(repository.courses, repository.preferences.semesterConfirmed, repository.preferences.semester, now.toLocalDate()) { if (repository.preferences.semesterConfirmed) SchoolClock.today(repository.courses, now.toLocalDate(), LocalDate.parse(repository.preferences.semester)) else emptyList() }
    val currentTime = now.toLocalTime()
    // One of two greeting variants, picked again for every hour of the day.
    val greetingVariant = remember(now.toLocalDate(), currentTime.hour) { (0..1).random() }
    val contentBackdrop = rememberBackdrop()
    // The root screen's main backdrop is always first in the list, so header blur here starts from
    // the app background.
    val homeBackdrop = LocalBackdropSources.current.first()
    val blurGaussianEnabled = repository.preferences.realtimeGaussianBlur
    // The content backdrop is added only with real-time Gaussian blur, matching how the root
    // builds its list.
    val homeBackdrops = remember(homeBackdrop, contentBackdrop, blurGaussianEnabled) { if (blurGaussianEnabled) listOf(homeBackdrop, contentBackdrop) else listOf(homeBackdrop) }
    // 112 dp is the starting header height used for both content padding and the refresh indicator
    // offset.
    var statusBarHeight by remember { mutableStateOf(112.dp) }
    val density = LocalDensity.current
    val customHome = repository.preferences.customHomeEnabled
    val homeModules = repository.preferences.homeModules
    // Preferences are read at click time: with no dorm saved the tap goes to dorm setup, otherwise
    // to the electricity page.
    val onElectricity: () -> Unit = remember(repository, dorm, open) { { if (repository.preferences.dorm == null) dorm() else open("electricity") } }
    val currentCourseCard: @Composable () -> Unit = {
        GlassCard(Modifier.fillMaxWidth(), cornerRadius = 24.dp) {
            // With no courses today the tap asks for the semester; otherwise it opens the course
            // active right now, and does nothing between classes.
            CurrentCourseCard(today, currentTime, { if (today.isEmpty()) semester() else SchoolClock.active(today, currentTime)?.let(course) })
        }
    }
    val quickEntries: @Composable () -> Unit = {
        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            contentPadding = PaddingValues(horizontal = 18.dp, vertical = 8.dp),
            modifier = Modifier.fillMaxWidth()
        ) {
            // Every Feature entry gets an icon, in enum order.
            items(Feature.entries) { item ->
                ColorfulIconItem(item) {
                    // The assistant, settings and map have fixed routes, features in the shortcut
                    // route set use their own route, and all others open "feature:" followed by
                    // the enum name.
                    when {
                        item == Feature.Assistant -> open("assistant")
                        item == Feature.Settings -> open("settings")
                        item == Feature.Map -> open("campus-map")
                        item in CampusShortcuts.featureRoutes -> open(item.route)
                        else -> open("feature:${item.name}")
                    }
                }
            }
        }
    }
    // The indicator spins while either a general refresh or a school refresh is running.
    val refreshing = repository.refreshing || repository.schoolRefreshing
    // The indicator sits 8 dp below the assumed header height so it does not hide under the
    // frosted header.
    CampusPullRefresh(
        refreshing = refreshing,
        onRefresh = refresh,
        indicatorTopPadding = (statusBarHeight + 8.dp)
    ) { pullModifier ->
        Box(
            Modifier
                .fillMaxSize()
                .then(pullModifier)
        ) {
            // Capture the real background of the theme while modal/top bars use it as a dynamic backdrop.
            Box(Modifier.fillMaxSize().textureBackgroundSource(contentBackdrop, blurGaussianEnabled)) { gradientBackground(MaterialTheme.colorScheme) }
            // With a custom home the saved module list decides the layout; otherwise the default
            // cards follow the current course and time.
            CustomHomeScreen(
                modules = homeModules,
                custom = customHome,
                repository = repository,
                dark = dark,
                now = now,
                greetingVariant = greetingVariant,
                modifier = Modifier.fillMaxSize(),
                backdrops = homeBackdrops,
                statusBarPadding = statusBarHeight,
                courseCard = currentCourseCard,
                quickEntries = quickEntries,
                onGreetingLongClick = keys,
                onOpenFeature = open,
                onElectricityClick = onElectricity,
                onQuickSetup = quickSetup,
                onNoticeClick = { open("notices") }
            )
        }
    }
}

/**
 * Overload of NowScreen for a quick setup layout: a scrolling column of cards under a frosted
 * header that reports its height back for padding.
 */
@Composable
private fun NowScreen(
    quickSetup: QuickSetupState,
    now: LocalDateTime,
    lessons: List<Course>,
    week: Int,
    miSans: Boolean,
    learningFeatures: List<CampusFeature>,
    openQuickSetup: () -> Unit,
    open: (String) -> Unit
) {
    val density = LocalDensity.current
    // Height of the frosted header, used to keep the content below it
    var headerHeight by remember { mutableStateOf(0.dp) }
    Box(Modifier.fillMaxSize()) {
        // The column is drawn first and the header after it, so the header lies on top; the top
        // padding keeps the first card clear of it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(top = headerHeight),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The whole card is one tap target that opens quick setup.
            GlassCard(Modifier.fillMaxWidth(), openQuickSetup, 18.dp) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The label differs depending on whether quick setup has already been started.
                    Text(
                        text = if (quickSetup.started) "\uff01\u7ee7\u7eed\u5b8c\u6210\u5feb\u901f\u8bbe\u7f6e" else "\u2055 \u5b8c\u6210\u5feb\u901f\u8bbe\u7f6e",
                        modifier = Modifier.weight(1f),
                        fontWeight = FontWeight.Medium
                    )
                    Text(
                        text = "\u203a",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.titleLarge
                    )
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The !! requires a "learning" feature in the registry; the tile row then splits
                // its width evenly across learning and each extra learning feature.
                val learning = FeatureRegistry.find("learning")!!
                FeatureTile(learning, Modifier.weight(1f)) { open("learning") }
                learningFeatures.forEach { feature ->
                    FeatureTile(feature, Modifier.weight(1f)) { open(feature.id) }
                }
            }

            // The study and attendance pair follows below.
            QuickPair { open(it) }
        }

        // The header reports its measured height, which becomes the column's top padding on the
        // next frame.
        FrostedSurface(
            Modifier
                .fillMaxWidth()
                .onSizeChanged { headerHeight = with(density) { it.height.toDp() } },
            RectangleShape,
            12f,
        ) {
            Box(
                Modifier
                    .statusBarsPadding()
                    .padding(horizontal = 20.dp)
                    .padding(top = 8.dp, bottom = 4.dp)
            ) {
                // The subtitle uses a fixed month and day pattern with the full weekday name in
                // the device's default locale.
                Title(
                    SchoolClock.greeting(now, lessons, week),
                    now.format(DateTimeFormatter.ofPattern("MM\u6708dd\u65e5 EEEE"))
                ) {
                    HomeWordmark(miSans)
                }
            }
        }
    }
}

/**
 * Always shows the study and attendance features, half width each; both must be registered or the
 * !! throws.
 */
@Composable
private fun QuickPair(open: (String) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        listOf("study", "attendance").forEach { id ->
            val feature = FeatureRegistry.find(id)!!
            FeatureTile(feature, Modifier.weight(1f)) { open(id) }
        }
    }
}

/**
 * A square glass tile, kept square by the 1:1 aspect ratio, with the icon at the top and the title
 * pushed to the bottom.
 */
@Composable
fun FeatureTile(
    feature: CampusFeature,
    modifier: Modifier = Modifier,
    click: () -> Unit
) {
    GlassCard(modifier.aspectRatio(1f), click, 18.dp) {
        // SpaceBetween places the icon at the top edge and the title at the bottom edge whatever
        // the tile size.
        Column(Modifier.fillMaxSize().padding(7.dp), verticalArrangement = Arrangement.SpaceBetween) {
            FeatureIcon(feature)
            Text(feature.title, style = MaterialTheme.typography.labelLarge, color = LocalContentColor.current)
        }
    }
}

// Content block of the weather card: the faded icon backdrop, the current city and temperature,
// the wind and humidity line, and the three-day forecast list.
@Composable
internal fun ColumnScope.weatherCardContent(
    iconRes: Int?,
    alpha: Float,
    scheme: ColorScheme,
    weather: Weather?,
    typography: Typography,
    secondaryColor: Color,
    repository: CampusRepository,
    animatable: Animatable<Float, AnimationVector1D>,
    today: String,
    forecasts: List<Forecast>
) {
    // The box sizes to the text column, and the image and tint fill that size behind it.
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        // The photo and its tint appear only when the caller picked an icon, which WeatherCard
        // does only for the photo style with data. Alpha scales both: at opacity 1 the image is
        // 0.85 and the tint 0.37; at 0.5 they are 0.425 and 0.185.
        if (iconRes != null) {
            Image(
                painterResource(iconRes),
                null,
                Modifier.matchParentSize(),
                contentScale = ContentScale.Crop,
                alpha = 0.85f * alpha
            )
            // The surface tint over the photo keeps the text readable on busy images.
            Box(Modifier.matchParentSize().background(scheme.surface.copy(alpha = alpha * 0.37f)))
        }
        Column(Modifier.fillMaxWidth().padding(18.dp)) {
            // Minimum intrinsic height gives both columns the same height, which the fillMaxHeight
            // columns and the weighted temperature box and spacer need.
            Row(
                Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .graphicsLayer { weatherCardGraphicsLayer(animatable, this) },
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // The title joins city and description with a dot, falling back to a generic
                    // title without data.
                    Text(
                        weather?.let { "${it.city}•${it.description}" } ?: "今日天气",
                        fontWeight = FontWeight.SemiBold,
                        style = typography.titleSmall
                    )
                    val temperatureColor = LocalContentColor.current
                    // The weighted box takes whatever height is left in the column, and the
                    // temperature auto-sizes between 24 and 132 sp in 1 sp steps to fill it on one
                    // unwrapped line.
                    Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.CenterStart) {
                        BasicText(
                            text = weather?.let { "${it.temperature}°" } ?: "—°",
                            maxLines = 1,
                            softWrap = false,
                            autoSize = TextAutoSize.StepBased(
                                minFontSize = 24.sp,
                                maxFontSize = 132.sp,
                                stepSize = 1.sp
                            ),
                            style = typography.displayLarge.copy(
                                color = temperatureColor,
                                fontSize = 80.sp,
                                fontWeight = FontWeight.Light,
                                lineHeight = TextUnit.Unspecified
                            )
                        )
                    }
                    if (weather != null) {
                        // The wind text is split at the first 风: the part before it is the
                        // direction, and each arrow points where that wind blows toward. Example:
                        // "东北风 3级" gives direction "东北", arrow "↙" and remainder "3级", shown as
                        // "东北↙3级".
                        val directionCode = weather.wind.substringBefore("风")
                        val arrow = when (directionCode) {
                            "北" -> "↓"
                            "南" -> "↑"
                            "东" -> "←"
                            "西" -> "→"
                            "东南" -> "↖"
                            "西南" -> "↗"
                            "东北" -> "↙"
                            "西北" -> "↘"
                            else -> ""
                        }
                        // A text without 风, or with an unknown direction, gets no arrow and is
                        // shown unchanged; substringBefore returns the whole string when 风 is
                        // absent.
                        val windLabel = if (arrow.isEmpty()) {
                            weather.wind
                        } else {
                            directionCode + arrow + weather.wind.substringAfter("风").trim()
                        }
                        Text(
                            "$windLabel•💧${weather.humidity}%",
                            maxLines = 1,
                            style = typography.bodySmall,
                            color = secondaryColor
                        )
                        // Today's high and low come from the forecast entry whose date string
                        // equals today exactly; without one the line is left out.
                        weather.forecast.firstOrNull { it.date == today }?.let {
                            Text(
                                "最高 ${it.high}° · 最低 ${it.low}°",
                                style = typography.labelSmall
                            )
                        }
                    } else {
                        Text("设置天气 Key", style = typography.titleMedium)
                    }
                }
                Column(
                    modifier = Modifier.weight(1f).fillMaxHeight(),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // This column lists the forecasts WeatherCard already filtered to at most
                    // three days after today.
                    Text("未来三天", fontWeight = FontWeight.SemiBold, style = typography.titleSmall)
                    if (forecasts.isEmpty()) Text("暂无预报", style = typography.bodySmall, color = secondaryColor)
                    // A weighted spacer before the last entry pushes it to the bottom, so the list
                    // spans the same height as the temperature column.
                    forecasts.forEachIndexed { index, f ->
                        if (index == forecasts.lastIndex) Spacer(Modifier.weight(1f))
                        Column(
                            Modifier
                                .fillMaxWidth()
                                .background(
                                    scheme.surface.copy(alpha = alpha * 0.54f),
                                    RoundedCornerShape(12.dp)
                                )
                                .padding(horizontal = 8.dp, vertical = 6.dp),
                            verticalArrangement = Arrangement.spacedBy(2.dp)
                        ) {
                            // Keeps the last five characters, the month and day of an ISO
                            // yyyy-MM-dd string.
                            Text(f.date.takeLast(5), color = secondaryColor, style = typography.labelSmall)
                            Text("${f.day} · ${f.low}—${f.high}°", style = typography.labelMedium)
                        }
                    }
                }
            }
            // The report time appears only when weather is present, and a weather error is shown
            // under it whenever the repository has one.
            weather?.let { Text("发布于 ${it.reportTime}", Modifier.padding(top = 8.dp), style = typography.labelSmall, color = secondaryColor) }
            if (repository.weatherError.isNotBlank()) {
                Text(repository.weatherError, Modifier.padding(top = 4.dp), style = typography.bodySmall)
            }
        }
    }
}

/**
 * These paired getters and setters wrap the onboarding dialog flags so the helper functions below
 * can read and write them.
 */
private fun isAccountPromptOpen(it: MutableState<Boolean>): Boolean {
    return it.value
}

private fun setAccountPromptOpen(it: MutableState<Boolean>, state: Boolean) {
    it.value = state
}

private fun isDormDialogOpen(it: MutableState<Boolean>): Boolean {
    return it.value
}

private fun setDormDialogOpen(it: MutableState<Boolean>, state: Boolean) {
    it.value = state
}

private fun isDisclaimerOpen(it: MutableState<Boolean>): Boolean {
    return it.value
}

private fun setDisclaimerOpen(it: MutableState<Boolean>, state: Boolean) {
    it.value = state
}

private fun isDisclaimerDetailOpen(it: MutableState<Boolean>): Boolean {
    return it.value
}

private fun setDisclaimerDetailOpen(it: MutableState<Boolean>, state: Boolean) {
    it.value = state
}

private fun isAccepting(it: MutableState<Boolean>): Boolean {
    return it.value
}

private fun setAccepting(it: MutableState<Boolean>, state: Boolean) {
    it.value = state
}

// 接受应用声明：记录声明版本与时间并进入下一步，完成后关闭声明对话框
private fun onboardingAcceptDisclaimer(
    repository: CampusRepository,
    accepting: MutableState<Boolean>,
    disclaimerOpen: MutableState<Boolean>,
    disclaimerDetailOpen: MutableState<Boolean>,
) {
    // An accept already in progress makes later taps do nothing, so the update is not queued
    // twice.
    if (isAccepting(accepting)) return
    setAccepting(accepting, true)
    // The change writes step 1, disclaimer version 1 and the acceptance time in one update; the
    // second lambda closes both disclaimer dialogs after it.
    repository.update({
        it.copy(
            onboardingStep = 1,
            appDisclaimerVersion = 1,
            appDisclaimerAcceptedAt = System.currentTimeMillis()
        )
    }) {
        setDisclaimerOpen(disclaimerOpen, false)
        setDisclaimerDetailOpen(disclaimerDetailOpen, false)
    }.invokeOnCompletion {
        // invokeOnCompletion runs on success, failure or cancellation of the returned job, so the
        // accepting flag is always cleared.
        setAccepting(accepting, false)
    }
}

// 账号表单：用户名
private fun username(state: MutableState<String>): String {
    return state.value
}

// 账号表单：密码
private fun password(state: MutableState<String>): String {
    return state.value
}

// 卡片内的一段文字
@Composable
fun glassCardText(
    text: String,
    scope: ColumnScope,
) {
    // The column scope parameter is not used; the text is emitted in whatever layout calls this.
    Text(text)
}

// 账号表单：用户名更新
fun updateUsername(state: MutableState<String>, value: String) {
    setOnboardingUsername(state, value)
}

// 账号表单：密码更新
fun updatePassword(state: MutableState<String>, value: String) {
    setOnboardingPassword(state, value)
}

// 修改密码卡片：说明文字与打开学校密码修改页面的按钮
@Composable
fun changePasswordCard(
    context: Context,
    repository: CampusRepository,
    scope: ColumnScope,
) {
    // A heading, then an explanation in the secondary color, then a full-width button opening the
    // school's password page in a browser.
    Text(
        text = "修改密码",
        fontWeight = FontWeight.SemiBold
    )
    Text(
        text = "前往数字信工的密码修改页面，按学校页面提示修改密码。",
        modifier = Modifier.padding(top = 6.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        lineHeight = 18.sp,
        style = MaterialTheme.typography.bodySmall
    )
    // NEW_TASK is added because the context passed in need not be an Activity, and starting an
    // activity from another context needs that flag.
    OutlinedButton(
        onClick = {
            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("http://203.0.113.10:1004/login")
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            runCatching {
                // runCatching catches the failure raised when no app handles the view intent, and
                // the user gets a message instead of a crash.
                context.startActivity(intent)
            }.onFailure {
                repository.tell("未找到可用浏览器，暂时无法打开修改密码页面")
            }
        },
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp)
    ) {
        Text("修改密码")
    }
}

// 用输入的账号密码登录并验证
fun loginAndVerify(
    repository: CampusRepository,
    usernameState: MutableState<String>,
    passwordState: MutableState<String>,
) {
    // The current field values are read at call time; the third argument is true, unlike
    // Onboarding's own save button, which passes only two.
    repository.addAccount(username(usernameState), password(passwordState), true)
}

// 登录按钮文字
@Composable
fun loginButtonLabel(
    repository: CampusRepository,
    scope: RowScope,
) {
    // While the repository reports a login in progress the label changes to a verifying text.
    Text(
        if (repository.loginBusy) "正在验证…" else "登录并验证"
    )
}

// 打开寝室对话框
fun openDormDialog(state: MutableState<Boolean>) {
    setDormDialogOpen(state, true)
}

// 寝室按钮文字：已选寝室或提示选择
@Composable
fun dormButtonLabel(
    repository: CampusRepository,
    scope: RowScope,
) {
    // Shows the saved dorm's label, or a prompt to choose one when none is saved.
    val label = ((repository.preferences.dorm?.label) ?: "选择寝室")
    Text(label)
}

// 下一步：尚未接受声明或尚未添加账号时先弹出对应对话框
fun nextStep(
    currentStep: Int,
    repository: CampusRepository,
    disclaimerOpen: MutableState<Boolean>,
    accountPromptOpen: MutableState<Boolean>,
) {
    // The first matching case wins: a missing disclaimer at step 0 or a missing account at step 1
    // opens its dialog instead of advancing.
    when {
        // Any disclaimer version below 1 counts as not accepted.
        currentStep == 0 && repository.preferences.appDisclaimerVersion < 1 -> {
            setDisclaimerOpen(disclaimerOpen, true)
        }

        // An empty account list at step 1 opens the account prompt; any saved account lets the
        // step pass.
        currentStep == 1 && repository.preferences.accounts.isEmpty() -> {
            setAccountPromptOpen(accountPromptOpen, true)
        }

        else -> {
            // Advancing from step 5 writes step 6, the value the main screen checks for, and marks
            // the welcome as pending; other steps keep the welcome flag unchanged.
            repository.update({
                it.copy(
                    onboardingStep = currentStep + 1,
                    welcomeExplorePending = if (currentStep == 5) true else it.welcomeExplorePending
                )
            }) {
                // After the final step a full refresh is launched in the repository's scope, so it
                // is not cancelled when onboarding leaves composition.
                if (currentStep == 5) repository.scope.launch {
                    repository.refreshAll()
                }
            }
        }
    }
}

// 下一步按钮文字
@Composable
fun nextButtonLabel(
    currentStep: Int,
    scope: RowScope,
) {
    // Step 5 shows the button that enters the main screen; every other step shows continue or set
    // up later.
    Text(if (currentStep == 5) "进入当下 →" else "继续 / 稍后设置 →")
}

// 上一步
fun previousStep(
    repository: CampusRepository,
    currentStep: Int,
) {
    // Decrements the saved step by one from the value passed in.
    repository.update({
        it.copy(onboardingStep = currentStep - 1)
    })
}

// 关闭寝室对话框
fun closeDormDialog(dormDialogOpen: MutableState<Boolean>) {
    setDormDialogOpen(dormDialogOpen, false)
}

// 寝室对话框确认：关闭对话框并打开学习通
@Composable
fun dormDialogConfirmButton(
    state: MutableState<Boolean>,
    context: Context,
    repository: CampusRepository,
) {
    // The dialog is closed before the external app is opened.
    TextButton(
        onClick = {
            setDormDialogOpen(state, false)
            val opened = FeatureRegistry.find("study")?.let {
                // opened is null when no "study" feature is registered and false when opening
                // fails; in both cases the user is told the app could not be opened.
                FeatureRegistry.openExternal(context, it)
            }
            if (opened != true) repository.tell("无法打开学习通，请确认已安装学习通")
        }
    ) {
        Text("打开学习通")
    }
}

// 未在提交时：从声明切换到声明详情
fun showDisclaimerDetail(
    accepting: MutableState<Boolean>,
    disclaimerOpen: MutableState<Boolean>,
    disclaimerDetailOpen: MutableState<Boolean>,
) {
    if (!isAccepting(accepting)) {
        setDisclaimerOpen(disclaimerOpen, false)
        setDisclaimerDetailOpen(disclaimerDetailOpen, true)
    }
}

// 未在提交时：从声明详情返回声明
fun hideDisclaimerDetail(
    accepting: MutableState<Boolean>,
    disclaimerDetailOpen: MutableState<Boolean>,
    disclaimerOpen: MutableState<Boolean>,
) {
    if (!isAccepting(accepting)) {
        setDisclaimerDetailOpen(disclaimerDetailOpen, false)
        setDisclaimerOpen(disclaimerOpen, true)
    }
}

// Top-level helpers behind the campus app screens: onboarding buttons and their
// actions, state setters and getters used by the screen lambdas, and a few
// disposable-effect helpers.
private fun resetOnboardingSaving(savingProfile: MutableState<Boolean>) {
    // Clears the saving flag, which is all the withdraw button does.
    setOnboardingSaving(savingProfile, false)
}

/**
 * A text button labelled with AGREEMENT_WITHDRAW that only resets the saving flag.
 */
@Composable
private fun OnboardingSkipButton(savingProfile: MutableState<Boolean>) {
    // remember has no keys, so the click lambda is created once and always resets the state object
    // from the first composition.
    val withdrawAgreement = remember {
        {
            resetOnboardingSaving(savingProfile)
            // Returning Unit gives the lambda the () -> Unit type that onClick expects.
            Unit
        }
    }

    // The same lambda instance is passed on every recomposition, so the button is not recomposed
    // for a new lambda.
    TextButton(onClick = withdrawAgreement) {
        Text(AGREEMENT_WITHDRAW)
    }
}

private fun durationOf(elapsedMs: State<Long>) = elapsedMs.value

private fun releaseInfoOf(releaseState: State<AppUpdateManager.ReleaseInfo?>) = releaseState.value

/**
 * For DisposableEffect blocks that need no cleanup.
 */
fun DisposableEffectScope.emptyEffect(): DisposableEffectResult =
    onDispose { }

/**
 * Releases the about page scroll entry for the key when the effect leaves composition or its keys
 * change.
 */
fun DisposableEffectScope.expiryEffect(expiry: AboutPageScrollExpiry, key: String): DisposableEffectResult =
    onDispose { expiry.leave(key) }

fun setCourseNames(result: MutableState<List<String>>, names: List<String>) {
    result.value = names
}

private fun setSelection(result: MutableState<ArrayList<String>>, items: ArrayList<String>) {
    result.value = items
}

private fun setSelectedCourse(result: MutableState<Course?>, course: Course?) {
    result.value = course
}

private fun setPointerOffset(result: MutableState<Offset>, offset: Offset) {
    result.value = offset
}

fun setSelectedIndex(result: MutableIntState, index: Int) {
    result.intValue = index
}

/**
 * Counts steps from one out of six: step 0 gives 1/6 ≈ 0.17 and step 5 gives 1.0. Onboarding's
 * indicator uses step / 5 instead, which starts at 0.
 */
fun progressFraction(step: Int) = (step + 1) / 6f

fun setQuery(result: MutableState<String>, query: String) {
    result.value = query
}

fun setPage(result: MutableIntState, page: Int) {
    result.intValue = page
}

/**
 * Finishes the task and removes it from recents.
 */
private fun finishActivity(context: Context) {
    // Unwrap context wrappers until the hosting activity is reached.
    var activity: Context? = context
    // Each ContextWrapper layer is unwrapped until an Activity is found; if none is found the cast
    // below yields null and nothing is finished.
    while (activity is ContextWrapper && activity !is Activity) activity = activity.baseContext
    (activity as? Activity)?.finishAndRemoveTask()
}

fun setStartTime(result: MutableState<LocalDateTime?>, startTime: LocalDateTime) {
    result.value = startTime
}

private const val AGREEMENT_WITHDRAW = "暂不同意"

private fun isChecked(checked: State<Boolean>) = checked.value

private fun announcementOf(announcementState: State<AnnouncementSnapshot?>) = announcementState.value

private fun setOnboardingName(result: MutableState<String>, name: String) {
    result.value = name
}

private fun setOnboardingCode(result: MutableState<String>, code: String) {
    result.value = code
}

/**
 * The arguments map by position onto goBack: notices becomes the page history, detail the saving
 * flag and routeHistory the layout draft.
 */
internal fun onBackPressed(
    repository: CampusRepository,
    route: MutableState<String>,
    notices: MutableState<List<String>>,
    detail: MutableState<Boolean>,
    routeHistory: MutableState<ArrayList<String>>
) = goBack(repository, route, notices, detail, routeHistory)

private fun onBackClick(
    repository: CampusRepository,
    route: MutableState<String>,
    notices: MutableState<List<String>>,
    detail: MutableState<Boolean>,
    routeHistory: MutableState<ArrayList<String>>
) = goBack(repository, route, notices, detail, routeHistory)

/**
 * Only the first point is kept; later points are ignored until the offset is cleared.
 */
private fun setOffsetIfAbsent(offset: MutableState<Offset?>, point: Offset) {
    if (currentOffset(offset) == null) setOffset(offset, point)
}

/**
 * This and the one-line helpers below each pass a fixed route or pattern to navigate.
 */
private fun openDorm(
    repository: CampusRepository,
    currentRoute: MutableState<String>,
    history: MutableState<ArrayList<String>>,
    notices: MutableState<List<String>>
) = navigate(repository, currentRoute, history, notices, "dorm")

private fun openLearningHistory(
    repository: CampusRepository,
    currentRoute: MutableState<String>,
    history: MutableState<ArrayList<String>>,
    notices: MutableState<List<String>>
) = navigate(repository, currentRoute, history, notices, "learning-history")

private fun openAccounts(
    repository: CampusRepository,
    currentRoute: MutableState<String>,
    history: MutableState<ArrayList<String>>,
    notices: MutableState<List<String>>
) = navigate(repository, currentRoute, history, notices, "settings:accounts")

private fun openAccountsSettings(
    repository: CampusRepository,
    currentRoute: MutableState<String>,
    history: MutableState<ArrayList<String>>,
    notices: MutableState<List<String>>
) = navigate(repository, currentRoute, history, notices, "settings:accounts")

private fun onRouteSelected(
    repository: CampusRepository,
    currentRoute: MutableState<String>,
    history: MutableState<ArrayList<String>>,
    notices: MutableState<List<String>>,
    destination: String
) = navigate(repository, currentRoute, history, notices, destination)

/**
 * Pops only when the given route is still current, so a callback from a page the user already left
 * does nothing.
 */
private fun onCurrentRouteReturn(
    targetRoute: String,
    route: MutableState<String>,
    repository: CampusRepository,
    notices: MutableState<List<String>>,
    detail: MutableState<Boolean>,
    history: MutableState<ArrayList<String>>
) {
    // goBack may itself save the home layout draft first when the route is the layout editor.
    if (currentRoute(route) == targetRoute) {
        goBack(repository, route, notices, detail, history)
    }
}

private fun onHelpSectionClick(
    repository: CampusRepository,
    currentRoute: MutableState<String>,
    history: MutableState<ArrayList<String>>,
    notices: MutableState<List<String>>,
    section: String
) = navigate(repository, currentRoute, history, notices, "settings:help:$section")

/**
 * Module names are stored as strings, and goBack turns them back with HomeModule.valueOf, so they
 * must stay enum names.
 */
private fun updateSelectedModuleNames(
    selectedModuleNames: MutableState<ArrayList<String>>,
    modules: List<HomeModule>
) = setModuleNames(selectedModuleNames, ArrayList(modules.map { it.name }))

private fun onRouteClick(
    repository: CampusRepository,
    currentRoute: MutableState<String>,
    history: MutableState<ArrayList<String>>,
    notices: MutableState<List<String>>,
    destination: String
) = navigate(repository, currentRoute, history, notices, destination)

private fun onCourseClick(selectedCourse: MutableState<Course?>, course: Course) = setSelectedCourse(selectedCourse, course)

/**
 * The sync runs in the caller's scope and is cancelled with it.
 */
private fun launchSync(scope: CoroutineScope, repository: CampusRepository) {
    scope.launch { repository.sync() }
}

private fun openKeys(
    repository: CampusRepository,
    currentRoute: MutableState<String>,
    history: MutableState<ArrayList<String>>,
    notices: MutableState<List<String>>
) = navigate(repository, currentRoute, history, notices, "settings:keys")

private fun openDormFromMenu(
    repository: CampusRepository,
    currentRoute: MutableState<String>,
    history: MutableState<ArrayList<String>>,
    notices: MutableState<List<String>>
) = navigate(repository, currentRoute, history, notices, "dorm")

private fun openDisplaySettings(
    repository: CampusRepository,
    currentRoute: MutableState<String>,
    history: MutableState<ArrayList<String>>,
    notices: MutableState<List<String>>
) = navigate(repository, currentRoute, history, notices, "settings:display")

private fun openQuickSetup(
    repository: CampusRepository,
    currentRoute: MutableState<String>,
    history: MutableState<ArrayList<String>>,
    notices: MutableState<List<String>>
) = navigate(repository, currentRoute, history, notices, "quick-setup")

private fun onCourseSelected(selectedCourse: MutableState<Course?>, course: Course) = setSelectedCourse(selectedCourse, course)

/**
 * Maps a service key to its route before navigating.
 */
private fun onServiceSelected(
    repository: CampusRepository,
    currentRoute: MutableState<String>,
    history: MutableState<ArrayList<String>>,
    notices: MutableState<List<String>>,
    service: String
) {
    // Only "accounts" and "learning" have their own routes; any other key becomes "school:" plus
    // the key, so "grades" opens "school:grades".
    val destination = when (service) {
        "accounts" -> "settings:accounts"
        "learning" -> "learning"
        else -> "school:$service"
    }
    navigate(repository, currentRoute, history, notices, destination)
}

private fun onRouteSelectedFromList(
    repository: CampusRepository,
    currentRoute: MutableState<String>,
    history: MutableState<ArrayList<String>>,
    notices: MutableState<List<String>>,
    destination: String
) = navigate(repository, currentRoute, history, notices, destination)

private fun onSettingsSectionSelected(
    repository: CampusRepository,
    currentRoute: MutableState<String>,
    history: MutableState<ArrayList<String>>,
    notices: MutableState<List<String>>,
    section: String
) = navigate(repository, currentRoute, history, notices, "settings:$section")

@Composable
private fun shortcutsDismissButton(
    showShortcutIntro: MutableState<Boolean>,
    shortcutIntroSeen: MutableState<Boolean>,
    repository: CampusRepository
) {
    TextButton(
        onClick = remember(showShortcutIntro, shortcutIntroSeen, repository) {
            { dismissShortcutIntro(repository, showShortcutIntro, shortcutIntroSeen) }
        }
    ) { Text("我知道了") }
}

@Composable
private fun shortcutsIntroButton(
    showShortcutIntro: MutableState<Boolean>,
    shortcutIntroSeen: MutableState<Boolean>,
    repository: CampusRepository,
    currentRoute: MutableState<String>,
    history: MutableState<ArrayList<String>>,
    notices: MutableState<List<String>>
) {
    TextButton(
        onClick = remember(showShortcutIntro, shortcutIntroSeen, repository, currentRoute, history, notices) {
            { shortcutsNextAction(repository, showShortcutIntro, shortcutIntroSeen, currentRoute, history, notices) }
        }
    ) { Text("去设置") }
}

/**
 * Dismisses the shortcut intro and then opens the shortcut settings.
 */
private fun shortcutsNextAction(
    repository: CampusRepository,
    showShortcutIntro: MutableState<Boolean>,
    shortcutIntroSeen: MutableState<Boolean>,
    currentRoute: MutableState<String>,
    history: MutableState<ArrayList<String>>,
    notices: MutableState<List<String>>
) {
    // The intro is marked seen before navigating, so it does not reappear on the settings page.
    dismissShortcutIntro(repository, showShortcutIntro, shortcutIntroSeen)
    navigate(repository, currentRoute, history, notices, "settings:shortcuts")
}

/**
 * Closes the course dialog, applies the chosen filter, shows its label, and opens that course's
 * learning page fresh.
 */
private fun chooseLearningFilter(
    repository: CampusRepository,
    course: Course,
    stateHolder: SaveableStateHolder,
    preferences: Preferences,
    selectedCourse: MutableState<Course?>,
    currentRoute: MutableState<String>,
    history: MutableState<ArrayList<String>>,
    notices: MutableState<List<String>>,
    filter: TodoFilter
) {
    // The course is cleared first so the dialog is gone before the page changes.
    setSelectedCourse(selectedCourse, null)
    repository.learning.choose(filter)
    repository.tell(filter.label)
    // The id is URI-encoded so reserved characters stay inside one route segment. Example: id "a
    // b" becomes "learning:course:a%20b".
    val courseRoute = "learning:course:${Uri.encode(course.id)}"
    // Saved state for this course page is keyed by active account, learning context and route;
    // removing it makes the page start with the new filter instead of restoring old state.
    stateHolder.removeState("${preferences.activeAccount}:${repository.learning.active}:${courseRoute}")
    navigate(repository, currentRoute, history, notices, courseRoute)
}

private fun clearCourseSelection(selectedCourse: MutableState<Course?>) = setSelectedCourse(selectedCourse, null)

/**
 * These helpers create, read and write boolean flags for the welcome logic.
 */
private fun createBooleanState(): MutableState<Boolean> = mutableStateOf(false)
private fun readFlag(value: MutableState<Boolean>): Boolean = value.value
private fun writeFlag(value: MutableState<Boolean>, enabled: Boolean) {
    value.value = enabled
}

internal fun dismissWelcome(repository: CampusRepository, welcomeDismissed: MutableState<Boolean>) {
    // The local flag is set at once, so the welcome hides in this composition without waiting for
    // the repository. The repository update also persists welcomeExplorePending = false.
    writeFlag(welcomeDismissed, true)
    repository.update { it.copy(welcomeExplorePending = false) }
}

@Composable
private fun welcomeButton(
    welcomeDismissed: MutableState<Boolean>,
    repository: CampusRepository
) {
    TextButton(
        onClick = remember(welcomeDismissed, repository) {
            { dismissWelcome(repository, welcomeDismissed) }
        }
    ) { Text("我知道了") }
}

/**
 * A no-op for callbacks that must accept a dismiss request without acting on it.
 */
private fun ignoreDismissRequest() = Unit

// Content of the "now" screen's card: today's courses, or an empty state, and the source line.
@Composable
private fun ColumnScope.NowScreenTodayCourses(
    list: List<Course>,
    repository: CampusRepository,
    onSetupClick: () -> Unit,
    onCourseClick: (Course) -> Unit,
    now: LocalTime?,
) {
    // The heading counts the courses passed in, so with no confirmed semester it reads zero.
    Text("今日课表 · ${list.size} 门", fontWeight = FontWeight.SemiBold)
    Spacer(Modifier.height(14.dp))
    // Courses without a confirmed semester ask for the start date and offer the setup wizard;
    // otherwise the empty state suggests syncing or adding courses.
    if (list.isEmpty()) {
        Text(
            if (repository.preferences.semesterConfirmed || repository.courses.isEmpty()) "今天没有安排课程" else "请先确认学期起始日期",
            style = MaterialTheme.typography.titleMedium,
        )
        // The wizard button appears only when courses exist but the semester is unconfirmed.
        if (!repository.preferences.semesterConfirmed && repository.courses.isNotEmpty()) {
            TextButton(onSetupClick) { Text("进入设置向导") }
        } else {
            Text("可在学业页同步或手动添加", style = MaterialTheme.typography.bodySmall)
        }
    } else {
        Column {
            list.forEach { course ->
                Row(
                    Modifier.fillMaxWidth()
                        .clickable { onCourseClick(course) }
                        .padding(vertical = 10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Column(Modifier.width(58.dp)) {
                        Text(course.start.toString(), fontWeight = FontWeight.Bold)
                        Text(course.end.toString(), style = MaterialTheme.typography.bodySmall)
                    }
                    Column(Modifier.weight(1f)) {
                        Text(course.name, fontWeight = FontWeight.Medium)
                        Text(
                            if (course.room.isBlank()) "地点未设置" else course.room,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // now must be non-null when the list is non-empty, or the !! throws. Only the
                    // course SchoolClock reports as active gets the in-class label.
                    val active = SchoolClock.active(list, now!!)?.id == course.id
                    if (active) Text(
                        "上课中",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }
    // The footer shows when courses were last updated and whether they belong to the local
    // timetable (account id "local") or the active account.
    Text(
        "${timeLabel(repository.lastCourseUpdate)} · ${if (repository.preferences.activeAccount == "local") "本地课表" else "当前账号课表"}",
        Modifier.padding(top = 10.dp),
        style = MaterialTheme.typography.labelSmall,
    )
}

// Forwards a selected course to the course callback.
private fun selectCourse(onCourse: (Course) -> Unit, course: Course) {
    onCourse(course)
}

// Full-width card on the Now screen that opens the food feature.
@Composable
private fun MealCard(onFeature: (String) -> Unit) {
    GlassCard(
        modifier = Modifier.fillMaxWidth(),
        onClick = remember(onFeature) { { onFeature("food") } },
    ) { MealCardContent() }
}

// Scrollable body of the Now screen inside the pull-to-refresh box, with the
// frosted header drawn on top of it.
@Composable
@Suppress("LongParameterList")
internal fun CampusPullContent(
    nativeBackdrop: Boolean,
    source: BackdropSource,
    density: Density,
    repository: CampusRepository,
    headerBackdrop: List<BackdropSource>,
    measuredHeaderHeight: MutableState<Dp>,
    sortEntries: Boolean,
    nextBanner: @Composable () -> Unit,
    onFinishSetup: () -> Unit,
    homeLayout: List<HomeModule>,
    courses: List<Course>,
    time: LocalTime?,
    now: LocalDateTime,
    onFeature: (String) -> Unit,
    mealCard: @Composable () -> Unit,
    onWeather: () -> Unit,
    onElectricity: () -> Unit,
    messageCount: Int,
    canRefresh: Boolean,
    innerPullModifier: Modifier,
) {
    // The pull modifier comes first, then the optional backdrop recording, then scrolling, so the
    // refresh gesture wraps the scrolling content.
    val fillHeight = Modifier.fillMaxSize().then(innerPullModifier)
    val base = Modifier
    // Padding is added after verticalScroll, so it scrolls with the content. The top padding is
    // the measured header height plus 20 dp.
    val layoutModifier = base
        .let { if (nativeBackdrop) fillHeight.then(base.recordBackdrop(source)) else fillHeight }
        .verticalScroll(rememberScrollState())
        .padding(horizontal = 20.dp)
        .padding(top = headerOffset(measuredHeaderHeight) + 20.dp)
    Column(modifier = layoutModifier, verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // In the default layout the course card and quick entries always come first.
        if (!sortEntries) nextBanner()
        val quickSetup = repository.preferences.quickSetup
        // The quick setup card shows while setup is offered and not yet finished.
        if (quickSetup.offered && !quickSetup.finished) {
            GlassCard(
                modifier = Modifier.fillMaxWidth(),
                onClick = onFinishSetup,
                cornerRadius = 18.dp,
            ) { quickSetupCard(quickSetup, this) }
        }
        if (sortEntries) {
            // The learning module is dropped while no learning account exists, so an empty slot is
            // never laid out.
            val entries = homeLayout.filterNot { it == HomeModule.LEARNING && repository.learning.account == null }
            // Single-module rows for weather, learning, courses and meal span the full width;
            // every other row becomes a row of tiles.
            homeModuleRows(entries).forEach { row ->
                when (row.singleOrNull()) {
                    HomeModule.WEATHER -> WeatherCard(repository, now.toLocalDate(), onWeather)
                    HomeModule.LEARNING -> LearningEntry(repository, remember(onFeature) { { openLearningEntry(onFeature) } })
                    HomeModule.COURSES -> nextBanner()
                    HomeModule.MEAL -> mealCard()
                    else -> Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                        // Modules whose feature is registered become feature tiles; the rest are
                        // drawn as electricity tiles, wide for the monthly module.
                        row.forEach { module ->
                            val feature = module.feature?.let(FeatureRegistry::find)
                            if (feature != null) {
                                val openTile = remember(onFeature, feature) { { openFeature(onFeature, feature) } }
                                FeatureTile(feature, Modifier.weight(1f), openTile)
                            } else HomeElectricityTile(repository, wide = module == HomeModule.MONTHLY, modifier = Modifier.weight(1f), onClick = onElectricity)
                        }
                        // A row with one tile gets a weighted spacer, so the tile keeps half the
                        // width instead of stretching.
                        if (row.size == 1) Spacer(Modifier.weight(1f))
                    }
                }
            }
            // An empty layout after filtering shows a hint instead of a blank page.
            if (entries.isEmpty()) Text("尚未添加首页模块", style = MaterialTheme.typography.bodySmall)
        } else {
            // time must be non-null here. A course active now and a course upcoming with 15 passed
            // as the window decide which cards appear.
            val ongoing = SchoolClock.active(courses, time!!) != null
            // Both flags are booleans, so the cards below never need the course objects.
            val nextCourse = SchoolClock.upcoming(courses, time, 15) != null
            if (repository.learning.account != null && showLearningOnHome(repository.preferences, repository.courses, now)) LearningEntry(repository, remember(onFeature) { { openLearning(onFeature) } })
            // Meal time counts only when no course is running or upcoming.
            val mealTime = !ongoing && !nextCourse && SchoolClock.isMeal(time)
            if (ongoing) QuickPair(onFeature)
            if (mealTime) mealCard()
            WeatherCard(repository, now.toLocalDate(), onWeather)
            if (nextCourse) QuickPair(onFeature)
            // Between classes outside meal time, four fixed features are ordered by repository
            // rank and split into rows of two. Example: ranks study 5, ai 3, attendance 1, food 0
            // give rows [study, ai] and [attendance, food].
            if (!ongoing && !nextCourse && !mealTime) listOf("attendance", "study", "ai", "food")
                .sortedByDescending { repository.rank(it) }.chunked(2).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                        row.forEach { name ->
                            val feature = FeatureRegistry.find(name)!!
                            FeatureTile(feature, Modifier.weight(1f), remember(onFeature, name) { { openNamedFeature(onFeature, name) } })
                        }
                    }
                }
            HomeElectricityPair(repository, onElectricity)
        }
        // With a custom layout the error only shows when an electricity module is on the home screen.
        if ((!sortEntries || homeLayout.any { it == HomeModule.ELECTRICITY || it == HomeModule.MONTHLY }) &&
            repository.electricityError.isNotBlank()
        ) {
            Text(repository.electricityError, style = MaterialTheme.typography.bodySmall)
        }
        // The column ends with 130 dp of empty space, so the last card can scroll clear of the
        // bottom edge.
        Spacer(Modifier.height(130.dp))
    }
    // The header is drawn after the column and so lies over it; its measured size feeds
    // measuredHeaderHeight, which sets the column's top padding.
    FrostedSurface(
        Modifier.fillMaxWidth().onSizeChanged(
            remember(density) { { size: IntSize -> updateHeaderSize(density, measuredHeaderHeight, size) } },
        ),
        RectangleShape,
        repository.preferences.headerBlur,
        headerBackdrop,
        repository.preferences.blurResolutionScale,
    ) { frostedHeaderContent(now, courses, messageCount, canRefresh) }
}

/**
 * This file holds part of the CampusApp top-level declarations: a graphics layer
 * helper that drives the weather card's fade and slide, and the classic weather card
 * that shows current conditions and the forecast row.
 */

private fun weatherCardGraphicsLayer(
    animatable: Animatable<Float, AnimationVector1D>,
    weatherCardScope: GraphicsLayerScope,
) {
    // Progress 0 means just changed and 1 means settled.
    val weatherVisible = animatable.value
    // Alpha runs from 0.65 to 1. Example: at 0.5 it is 0.65 + 0.175 = 0.825.
    weatherCardScope.alpha = 0.65f + 0.35f * weatherVisible
    // The content starts 6 dp lower and rises into place; at progress 0.5 it is 3 dp down.
    weatherCardScope.translationY = with(weatherCardScope) { 6.dp.toPx() } * (1f - weatherVisible)
}

/**
 * The older card layout; like the new style it is tappable only without weather data.
 */
@Composable
private fun ClassicWeatherCard(repository: CampusRepository, onSettings: () -> Unit) {
    val weather = repository.weather
    val typography = MaterialTheme.typography
    // With no weather the whole card opens the settings callback; with data it has no click
    // action.
    GlassCard(
        modifier = Modifier.fillMaxWidth(),
        onClick = if (weather == null) onSettings else null,
    ) {
        Text(
            weather?.city ?: "今日天气",
            style = typography.labelLarge,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = weather?.let { "${it.temperature}°" } ?: "—°",
                fontSize = 55.sp,
                fontWeight = FontWeight.Light,
                modifier = Modifier.weight(1f),
            )
            Column(horizontalAlignment = Alignment.End) {
                Text(weather?.description ?: "设置天气 Key")
                if (weather != null) {
                    Text(weather.wind, style = typography.bodySmall)
                    Text("湿度 ${weather.humidity}%", style = typography.bodySmall)
                }
            }
        }
        if (weather != null) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                weather.forecast.forEach { day ->
                    Column {
                        Text(day.date.takeLast(5), style = typography.labelSmall)
                        Text(day.day, fontSize = 12.sp)
                        Text("${day.low}—${day.high}°", fontSize = 11.sp)
                    }
                }
            }
            Text(
                "发布于 ${weather.reportTime}",
                style = typography.labelSmall,
                modifier = Modifier.padding(top = 12.dp),
            )
        }
        if (repository.weatherError.isNotBlank()) {
            Text(repository.weatherError, style = typography.bodySmall)
        }
    }
}

/**
 * The step comes from preferences on each composition, and the buttons change it through the
 * repository.
 */
@Composable
internal fun Onboarding(
    repository: CampusRepository,
    requestPermissions: () -> Unit,
    openDormMenu: () -> Unit
) {
    val context = LocalContext.current
    // Because the step is read from preferences, the screen shows the new step after each
    // repository change.
    val initialStep = repository.preferences.onboardingStep
    var showSkipConfirm by remember { mutableStateOf(false) }
    // 每次切换步骤时重置
    var showLearningSkipConfirm by remember(initialStep) { mutableStateOf(false) }
    // showDisclaimer and showDisclaimerRefusal swap between the two disclaimer dialogs, and
    // disclaimerSaving locks both while the choice is saved.
    var showDisclaimer by remember { mutableStateOf(false) }
    var showDisclaimerRefusal by remember { mutableStateOf(false) }
    var disclaimerSaving by remember { mutableStateOf(false) }
    var onboardingAccount by remember { mutableStateOf("") }
    var onboardingPassword by remember { mutableStateOf("") }

    // Records disclaimer version 1 and the time but leaves the step at 0, so the user presses
    // continue again to advance.
    fun acceptDisclaimer() {
        disclaimerSaving = true
        repository.update({
            it.copy(
                appDisclaimerVersion = 1,
                appDisclaimerAcceptedAt = System.currentTimeMillis()
            )
        }) {
            showDisclaimer = false
            showDisclaimerRefusal = false
        }.invokeOnCompletion { disclaimerSaving = false }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .padding(28.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(20.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text("LIGHT XG", style = MaterialTheme.typography.labelLarge, letterSpacing = 4.sp)
        // Progress is step / 5: 0 at the first step and 1.0 at step 5.
        LinearProgressIndicator(
            progress = { initialStep / 5f },
            modifier = Modifier.fillMaxWidth()
        )
        // Steps outside 0 to 5 are clamped for the title only, so a larger step still gets the
        // final title.
        val title = when (initialStep.coerceIn(0, 5)) {
            0 -> "校园，轻一点"
            1 -> "连接数字信工"
            2 -> "登录学习通账号"
            3 -> "由你决定权限"
            4 -> "你的寝室"
            else -> "准备好了"
        }
        Title(title)
        // Content uses the raw step, and any value other than 0 to 4 shows the closing text.
        when (initialStep) {
            0 -> {
                Text("课表、天气和寝室用电，放进你的日常。", style = MaterialTheme.typography.headlineMedium)
                listOf(
                    "当下 · 随课程变化的问候与卡片",
                    "学业 · 周课表、课程编辑与校园服务",
                    "生活 · 点名、取件、AI 与常用应用",
                    "设置 · 本机加密、独立背景与权限控制"
                ).forEach { item ->
                    GlassCard(Modifier.fillMaxWidth()) { Text(item) }
                }
            }
            1 -> {
                Text("账号密码加密保存在本机，查询时向学校发送必要信息，也可以稍后登录。")
                // Account and password fields are local to this composable and are lost on
                // recreation.
                val account = onboardingAccount
                OutlinedTextField(
                    value = account,
                    onValueChange = { onboardingAccount = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("账号", fontWeight = FontWeight.Medium) },
                    singleLine = true
                )
                val password = onboardingPassword
                OutlinedTextField(
                    value = password,
                    onValueChange = { onboardingPassword = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("密码", fontWeight = FontWeight.Medium) },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true
                )
                GlassCard(Modifier.fillMaxWidth(), padding = 16.dp) {
                    Text(
                        when {
                            repository.loginBusy -> "正在验证"
                            repository.preferences.accounts.isEmpty() -> "尚未保存账号"
                            else -> "账号已保存"
                        }
                    )
                }
                // Saving needs both fields non-blank and no login in progress.
                val canAdd = !repository.loginBusy &&
                    onboardingAccount.isNotBlank() &&
                    onboardingPassword.isNotBlank()
                // The account is trimmed before saving, the password is sent as typed, and the
                // password field is then emptied while the account text stays.
                Button(
                    onClick = {
                        // 点击时读取最新输入
                        val clean = onboardingAccount.trim()
                        repository.addAccount(clean, onboardingPassword)
                        onboardingPassword = ""
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = canAdd
                ) { Text(if (repository.loginBusy) "正在验证" else "保存并继续") }
                // Any saved account, even from before this screen, shows the ready hint.
                if (repository.preferences.accounts.isNotEmpty()) Text("账号已保存，可以继续")
            }
            2 -> {
                // The learning form handles its own login; this step can also be skipped after
                // confirming.
                LearningAccountForm(repository)
                OutlinedButton(
                    onClick = { showLearningSkipConfirm = true },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("稍后在账号管理中登录") }
                Text("可以稍后在账号管理中登录，不影响其他功能。")
            }
            3 -> {
                Text("通知用于课程、低余额和天气提醒。选背景使用系统文件选择器，无需获取全部相册。")
                OutlinedButton(onClick = requestPermissions) { Text("授权运行权限") }
                Text("后台与精确闹钟可在电源策略中单独设置。")
            }
            4 -> {
                Text("寝室设置加密保存在本机。电费查询无需登录，App 不提供充值。")
                // Once a dorm is saved, the label shows it; otherwise it prompts to open settings.
                OutlinedButton(onClick = openDormMenu) {
                    Text(repository.preferences.dorm?.let { "已保存 ${it.label}" } ?: "打开电量查询设置")
                }
            }
            else -> {
                Text("欢迎使用 LightXG", fontSize = 30.sp)
                Text("没有配置的模块会显示说明，可以随时在设置中补全。")
            }
        }
        // Step 0 advances only after the disclaimer is accepted, step 4 asks before moving on with
        // no dorm saved, and step 5 finishes onboarding instead of advancing.
        Button(onClick = {
            when (initialStep) {
                // 首页需先同意免责声明
                0 -> if (!repository.disclaimerAccepted) {
                    showDisclaimer = true
                } else {
                    repository.nextOnboarding()
                }
                4 -> if (repository.preferences.dorm == null) {
                    showSkipConfirm = true
                } else {
                    repository.nextOnboarding()
                }
                5 -> repository.finishOnboarding()
                else -> repository.nextOnboarding()
            }
        }, modifier = Modifier.fillMaxWidth()) { Text(if (initialStep == 5) "完成" else "继续") }
        // Back is offered from step 1 on.
        if (initialStep > 0) TextButton(onClick = { repository.previousOnboarding() }) { Text("返回") }
    }
    // The skip question belongs to step 2 only; it also resets whenever the step changes.
    if (initialStep == 2 && showLearningSkipConfirm) {
        CampusAlertDialog(
            onDismissRequest = { showLearningSkipConfirm = false },
            title = { Text("跳过学习通登录？") },
            text = { Text("可以稍后在账号管理中登录，不影响其他功能。") },
            confirmButton = {
                TextButton(onClick = {
                    showLearningSkipConfirm = false
                    repository.nextOnboarding()
                }) { Text("确认跳过") }
            }
        )
    }
    // The refusal dialog replaces the disclaimer dialog instead of stacking over it.
    if (initialStep == 0 && showDisclaimer && !showDisclaimerRefusal) {
        AppDisclaimerDialog(
            saving = disclaimerSaving,
            agree = ::acceptDisclaimer,
            disagree = {
                if (!disclaimerSaving) {
                    // Disagreeing is ignored while a save runs, so the dialogs cannot change
                    // mid-save.
                    showDisclaimer = false
                    showDisclaimerRefusal = true
                }
            },
        )
    }
    // Refusal offers accepting anyway or exiting; exit finishes only when the context itself is an
    // Activity, since no wrapper is unwrapped here.
    if (initialStep == 0 && showDisclaimerRefusal) {
        CampusAlertDialog(
            onDismissRequest = {
                if (!disclaimerSaving) {
                    showDisclaimerRefusal = false
                    showDisclaimer = true
                }
            },
            title = { Text("不同意免责声明？") },
            text = { Text("不同意将无法继续使用 LightXG。") },
            confirmButton = {
                TextButton(onClick = { acceptDisclaimer() }, enabled = !disclaimerSaving) { Text("同意并继续") }
            },
            dismissButton = {
                TextButton(
                    onClick = { (context as? Activity)?.finish() },
                    enabled = !disclaimerSaving
                ) { Text("退出") }
            }
        )
    }
    // Shown when step 4 is continued with no dorm saved; confirming skips to the next step and
    // cancelling stays.
    if (showSkipConfirm) {
        CampusAlertDialog(
            onDismissRequest = { showSkipConfirm = false },
            title = { Text("暂不设置？") },
            text = { Text("可以随时在设置中补全。") },
            confirmButton = {
                TextButton(onClick = {
                    showSkipConfirm = false
                    repository.nextOnboarding()
                }) { Text("跳过") }
            },
            dismissButton = {
                TextButton(onClick = { showSkipConfirm = false }) { Text("取消") }
            }
        )
    }
}

/**
 * Getters and setters over the screen's state objects, used by the navigation and onboarding
 * helpers.
 */
private fun searchQuery(query: MutableState<String>) = query.value

private fun currentTab(tab: MutableIntState) = tab.intValue

private fun setCurrentTab(tab: MutableIntState, index: Int) {
    tab.intValue = index
}

private fun currentRoute(route: MutableState<String>) = route.value

private fun currentOffset(offset: MutableState<Offset?>) = offset.value

private fun setOffset(offset: MutableState<Offset?>, point: Offset) {
    offset.value = point
}

private fun setModuleNames(names: MutableState<ArrayList<String>>, value: ArrayList<String>) {
    names.value = value
}

private fun setOnboardingSaving(saving: MutableState<Boolean>, value: Boolean) {
    saving.value = value
}

private fun setOnboardingUsername(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setOnboardingPassword(state: MutableState<String>, value: String) {
    state.value = value
}

// The first shortcut use shows the intro dialog instead of running the action.
private fun useShortcut(
    preferences: Preferences,
    onAction: (String) -> Unit,
    sheetOpen: MutableState<Boolean>,
    dialogOpen: MutableState<Boolean>,
    action: String,
) {
    // The shortcut sheet is closed first in both cases.
    sheetOpen.value = false
    if (!preferences.shortcutIntroSeen) dialogOpen.value = true else onAction(action)
}

/**
 * Updates both local flags at once so the dialog hides this frame, and also saves that the intro
 * was seen.
 */
internal fun dismissShortcutIntro(
    repository: CampusRepository,
    showShortcutIntro: MutableState<Boolean>,
    shortcutIntroSeen: MutableState<Boolean>,
) {
    // Hides the dialog in the current composition.
    showShortcutIntro.value = false
    shortcutIntroSeen.value = true
    // The saved flag is what useShortcut reads, so later shortcut uses run their action.
    repository.update { it.copy(shortcutIntroSeen = true) }
}

// Pops one page. Leaving the home layout editor first saves a changed draft, and does nothing
// while that save is in flight; an empty draft counts as unchanged.
internal fun goBack(
    repository: CampusRepository,
    page: MutableState<String>,
    pageHistory: MutableState<List<String>>,
    savingLayout: MutableState<Boolean>,
    layoutDraft: MutableState<ArrayList<String>>,
) {
    // With an empty history the page becomes blank, which returns to the tab pages.
    fun pop() {
        // orEmpty turns a missing last entry into the blank route.
        page.value = pageHistory.value.lastOrNull().orEmpty()
        pageHistory.value = pageHistory.value.dropLast(1)
    }
    // Every page except the layout editor pops at once.
    if (page.value != "settings:home-modules:edit") return pop()
    // A back press during a save does nothing; the save pops when it finishes.
    if (savingLayout.value) return
    // A saved draft of module names is turned back into modules, and valueOf throws on an unknown
    // name. An empty draft means unchanged and falls back to the saved layout.
    val draft = layoutDraft.value.takeIf { it.isNotEmpty() }?.map { HomeModule.valueOf(it) } ?: repository.preferences.homeModules
    // An unchanged draft clears the draft and pops without writing anything, and still shows the
    // layout applied message.
    if (draft == repository.preferences.homeModules) {
        layoutDraft.value = ArrayList()
        pop()
        repository.tell("布局已生效!")
        return
    }
    // The flag is set before the update starts, so a second back press is ignored until it
    // completes.
    savingLayout.value = true
    // The save writes the new module list; after it the draft is cleared.
    repository.update({ it.copy(homeModules = draft) }) {
        layoutDraft.value = ArrayList()
        // The user may have left the editor meanwhile; only then is nothing popped.
        if (page.value == "settings:home-modules:edit") pop()
        repository.tell("布局已生效!")
    }.invokeOnCompletion { savingLayout.value = false }
}

/**
 * The measured header height is read as content top padding.
 */
private fun headerOffset(height: MutableState<Dp>) = height.value

/**
 * Stores the header height in dp.
 */
private fun updateHeaderSize(density: Density, height: MutableState<Dp>, size: IntSize) {
    // Pixels are divided by the density. Example: 300 px at density 2.75 gives about 109 dp.
    height.value = with(density) { size.height.toDp() }
}

private fun openLearningEntry(onFeature: (String) -> Unit) = onFeature("learning")

private fun openLearning(onFeature: (String) -> Unit) = onFeature("learning")

private fun openFeature(onFeature: (String) -> Unit, feature: CampusFeature) = onFeature(feature.id)

private fun openNamedFeature(onFeature: (String) -> Unit, name: String) = onFeature(name)

/**
 * The heading text comes from a shared composable singleton that takes the column scope.
 */
@Composable
private fun ColumnScope.MealCardContent() = ComposableSingletonsCampusApp.mealCardHeadingText(this)

@Composable
private fun quickSetupCard(quickSetup: QuickSetupState, scope: ColumnScope) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(if (quickSetup.started) "继续完成快速设置" else "完成快速设置", Modifier.weight(1f), fontWeight = FontWeight.Medium)
        Text("›", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleLarge)
    }
}

/**
 * The header shows the greeting for the current courses and a subtitle.
 */
@Composable
private fun BoxScope.frostedHeaderContent(now: LocalDateTime, courses: List<Course>, messageCount: Int, canRefresh: Boolean) {
    Column(Modifier.statusBarsPadding().padding(horizontal = 20.dp).padding(top = 8.dp, bottom = 10.dp)) {
        Text(SchoolClock.greeting(now, courses), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
        // Optional parts are appended only when they apply. Example: 3 courses, 2 to-dos and
        // refreshing allowed give the date, then " · 今日 3 门课 · 2 条待办 · 下拉刷新".
        Text(
            now.format(DateTimeFormatter.ofPattern("MM月dd日 EEEE")) + " · 今日 ${courses.size} 门课" +
                (if (messageCount > 0) " · $messageCount 条待办" else "") + (if (canRefresh) " · 下拉刷新" else ""),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

// The weather card in the style chosen in preferences; without weather data a tap opens the key
// settings.
@Composable
private fun WeatherCard(repository: CampusRepository, date: LocalDate, onSettings: () -> Unit) {
    // The classic style is drawn by its own composable and the rest of this function is skipped.
    if (repository.preferences.weatherCardStyle == WeatherCardStyle.CLASSIC) return ClassicWeatherCard(repository, onSettings)
    val weather = repository.weather
    val today = date.toString()
    // Only forecasts after today are kept, compared as ISO date strings, whose text order matches
    // date order; at most three are shown.
    val forecasts = weather?.forecast.orEmpty().filter { it.date > today }.take(3)
    val description = weather?.description.orEmpty()
    // Photo icons are picked only for the photo style with data. Keywords are checked in order, so
    // a description with both snow and rain, such as "雨夹雪", gets the snow image; anything without
    // a matching keyword gets the clear image.
    val iconRes = if (repository.preferences.weatherCardStyle != WeatherCardStyle.PHOTO || weather == null) null else when {
        "雪" in description -> R.drawable.weather_snow
        "雨" in description -> R.drawable.weather_rain
        "云" in description || "阴" in description -> R.drawable.weather_cloudy
        else -> R.drawable.weather_clear
    }
    // Progress starts at 0 and is kept across recompositions.
    val appear = remember { Animatable(0f) }
    // Each new weather update time restarts the animation: progress snaps to 0 and then rises to 1
    // over 320 ms, which drives the fade and rise in weatherCardGraphicsLayer.
    LaunchedEffect(weather?.updated) { appear.snapTo(0f); appear.animateTo(1f, tween(320)) }
    val scheme = MaterialTheme.colorScheme
    // Zero content padding lets the photo fill the card edge to edge, and the inner column adds
    // its own 18 dp padding.
    GlassCard(Modifier.fillMaxWidth(), if (weather == null) onSettings else null, contentPadding = 0.dp) {
        weatherCardContent(iconRes, LocalContentModuleOpacity.current, scheme, weather, MaterialTheme.typography, scheme.onSurfaceVariant, repository, appear, today, forecasts)
    }
}

// The home screen under the frosted header: the user's modules with a custom home, else the
// default cards.
@Composable
private fun CustomHomeScreen(
    modules: List<HomeModule>,
    custom: Boolean,
    repository: CampusRepository,
    dark: Boolean,
    now: LocalDateTime,
    greetingVariant: Int,
    modifier: Modifier,
    backdrops: List<BackdropSource>,
    statusBarPadding: Dp,
    courseCard: @Composable () -> Unit,
    quickEntries: @Composable () -> Unit,
    onGreetingLongClick: () -> Unit,
    onOpenFeature: (String) -> Unit,
    onElectricityClick: () -> Unit,
    onQuickSetup: () -> Unit,
    onNoticeClick: () -> Unit,
) {
    // Courses for today are computed like in NowScreen, empty until the semester is confirmed.
    val preferences = repository.preferences
    // Remembered per course list, semester and date, so the list is not rebuilt every minute.
    val today = remember(repository.courses, preferences.semesterConfirmed, preferences.semester, now.toLocalDate()) {
        if (preferences.semesterConfirmed) SchoolClock.today(repository.courses, now.toLocalDate(), LocalDate.parse(preferences.semester)) else emptyList()
    }
    // Starts from the status bar padding passed in; the frosted header's measured height then
    // replaces it.
    val headerHeight = remember { mutableStateOf(statusBarPadding) }
    Box(modifier) {
        // The custom flag decides between saved modules and default cards. The weather card tap
        // uses the greeting long-click callback, the to-do count is the number of learning items,
        // and refreshing is allowed only when neither refresh is running.
        CampusPullContent(
            nativeBackdrop = false,
            source = backdrops.first(),
            density = LocalDensity.current,
            repository = repository,
            headerBackdrop = backdrops,
            measuredHeaderHeight = headerHeight,
            sortEntries = custom,
            nextBanner = { courseCard(); quickEntries() },
            onFinishSetup = onQuickSetup,
            homeLayout = modules,
            courses = today,
            time = now.toLocalTime(),
            now = now,
            onFeature = onOpenFeature,
            mealCard = { MealCard(onOpenFeature) },
            onWeather = onGreetingLongClick,
            onElectricity = onElectricityClick,
            messageCount = repository.learning.items.size,
            canRefresh = !repository.refreshing && !repository.schoolRefreshing,
            innerPullModifier = Modifier,
        )
    }
}
