package cn.lorreza.lightxgbeta.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.ime
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import cn.lorreza.lightxgbeta.data.CampusRepository
import cn.lorreza.lightxgbeta.domain.Preferences
import kotlinx.coroutines.CoroutineScope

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
    // Returning early keeps onboarding and pages from composing before the repository has loaded.
    if (!repository.loaded) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
        return
    }
    // Onboarding stays up until step 6, the same threshold that gates the bottom bar. The "dorm"
    // query is let through so that navigate() from onboarding can show that page before onboarding
    // ends.
    if (preferences.onboardingStep < 6 && searchQuery(query) != "dorm") {
        Onboarding(repository, onBack) { navigate(repository, query, history, results, "dorm") }
        return
    }

    // Pairing query and tab makes a change in either one start a transition.
    val transitionTarget = searchQuery(query) to currentTab(selectedTab)
    // The backdrop is only recorded when quickOpen is set.
    val backdropX = Modifier.fillMaxSize().then(
        if (quickOpen) Modifier.recordBackdrop(backdropSource) else Modifier
    )

    // Size changes snap instantly (tween(0)) and are not clipped, so only fade and slide animate.
    AnimatedContent(
        targetState = transitionTarget,
        modifier = backdropX,
        transitionSpec = {
            (fadeIn(tween(120)) + slideInHorizontally(tween(140)) {
                // A blank query means returning to the main pages, so content enters from the
                // left. Otherwise it enters from the right. The offset is 1/30 of the width, e.g.
                // 36 px on 1080 px.
                if (targetState.first.isBlank()) -it / 30 else it / 30
            }) togetherWith (fadeOut(tween(80)) + slideOutHorizontally(tween(110)) {
                // Exit moves opposite to the entry, mirroring the rule above.
                if (targetState.first.isBlank()) it / 30 else -it / 30
            }) using SizeTransform(clip = false) { _, _ -> tween(0) }
        },
        label = "pageTransition"
    ) {

    }
}
