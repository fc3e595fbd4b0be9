package cn.lorreza.lightxgbeta.ui

import androidx.compose.foundation.LocalOverscrollFactory
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import cn.lorreza.lightxgbeta.data.CampusRepository
import cn.lorreza.lightxgbeta.data.RequestDiagnostics
import cn.lorreza.lightxgbeta.update.AppUpdateManager
import cn.lorreza.lightxgbeta.update.MandatoryUpdates

// Root composable: builds the color scheme from the user's preferences, runs the
// startup and resume update checks, and shows either the mandatory update screen
// or the main content with its backdrop sources.
@Composable
fun CampusApp(repository: CampusRepository) {
    val preferences = repository.preferences
    // Any theme value other than "dark" or "light" follows the system setting.
    val darkTheme = when (preferences.theme) {
        "dark" -> true
        "light" -> false
        else -> isSystemInDarkTheme()
    }
    val textTone = if (darkTheme) preferences.darkTextTone else preferences.lightTextTone
    val scheme = remember(darkTheme, preferences.accent, textTone) {
        val accent = Color(preferences.accent)
        // Accents with luminance above 0.5 get black content, darker ones white.
        val contentColor = if (accent.luminance() > 0.5f) Color.Black else Color.White
        val baseScheme = if (darkTheme) darkColorScheme(
            primary = accent,
            onPrimary = contentColor,
            surface = Color(0xFF1B2633),
        ) else lightColorScheme(primary = accent, onPrimary = contentColor, surface = Color.White)
        // A set text tone replaces the content colors with that shade of grey.
        textTone?.let {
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
    MaterialTheme(colorScheme = scheme) {
        val mandatoryRelease by MandatoryUpdates.required.collectAsState()
        val mandatoryBusinessSuccess by MandatoryUpdates.businessSuccess.collectAsState()
        val context = LocalContext.current
        // Keyed on whether a mandatory release exists rather than on the release itself, so a
        // different mandatory release alone does not restart these checks.
        LaunchedEffect(repository.loaded, mandatoryBusinessSuccess, mandatoryRelease != null, preferences.onboardingStep) {
            if (!repository.loaded) return@LaunchedEffect
            val validatedAtAppBusinessSuccess = mandatoryBusinessSuccess > 0L
            AndroidVersionCompatibility.reconcile(context, preferences)
            val startupRelease = mandatoryRelease
            // While a mandatory release is pending, nothing past the Android version reconcile
            // runs.
            if (startupRelease != null) return@LaunchedEffect
            if (validatedAtAppBusinessSuccess && preferences.startupUpdateCheckSetting == null) {
                AppUpdateManager.reconcileAfterBusinessSuccess(context, preferences)
            }
            // Before onboarding step 3, the day check, startup update check and notification
            // prompt are all skipped.
            if (preferences.onboardingStep < 3) return@LaunchedEffect
            AndroidVersionCompatibility.verifyAtDay(context, preferences)
            // A business-success value of zero or less means not yet validated, so the startup
            // check and the notification prompt wait for it.
            if (!validatedAtAppBusinessSuccess) return@LaunchedEffect
            AppUpdateManager.checkStartup(context, preferences)
            NotificationPermissionCheck.run(context, repository.preferences)
        }
        LaunchedEffect(repository.resumeTick) {
            // Resume checks run only while the mandatory update screen is showing.
            if (mandatoryRelease == null) return@LaunchedEffect
            AppUpdateManager.checkStartupSilently(context)
        }
        if (mandatoryRelease != null) {
            SideEffect {
                RequestDiagnostics.setMainScreen(true, false, "mandatory-update", 0)
            }
            // The delegated property cannot be smart-cast after the null check, hence the
            // assertion.
            val release = mandatoryRelease!!
            MandatoryUpdateScreen(release)
            // Returning here skips the backdrop setup and the main content entirely.
            return@MaterialTheme
        }
        val backdrop = rememberBackdrop()
        val modifier = remember(backdrop) { Modifier.recordBackdrop(backdrop) }
        // Created whatever the blur setting is, so toggling it only changes the source list.
        val blurBackdrop = rememberBackdrop()
        val realtimeGaussianBlur = preferences.realtimeGaussianBlur
        val backdropSources = remember(backdrop, blurBackdrop, realtimeGaussianBlur) {
            if (realtimeGaussianBlur) {
                listOf(backdrop, blurBackdrop)
            } else {
                listOf(backdrop)
            }
        }
        CompositionLocalProvider(
            LocalContentColor provides scheme.onSurface,
            LocalBackdropSources provides backdropSources,
            LocalOverscrollFactory provides null,
            LocalContentModuleOpacity provides preferences.contentModuleOpacity,
        ) {
            campusAppBackdropContent(repository, preferences, darkTheme, modifier, scheme, realtimeGaussianBlur, blurBackdrop)
        }
    }
}
