/*
 * Renders one settings tab, scoping its saved UI state to the current account, active learning
 * entry and route. The about route also registers that key with the scroll-expiry helper while it
 * is shown. Loading, error and paging state pass straight through to settingsTabContent.
 */
package cn.lorreza.lightxgbeta.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import cn.lorreza.lightxgbeta.data.CampusRepository
import cn.lorreza.lightxgbeta.domain.Preferences
import kotlinx.coroutines.CoroutineScope

/**
 * The target pair supplies the route and tab index, and every other argument is forwarded
 * unchanged.
 */
@Composable
private fun AnimatedContentScope.settingsTab(
    preferences: Preferences,
    repository: CampusRepository,
    aboutExpiry: AboutPageScrollExpiry,
    savedStateHolder: SaveableStateHolder,
    scrollState: MutableState<Map<String, PageScrollState>>,
    selectedItem: MutableState<CampusGridItem?>,
    pendingAboutAutoScroll: MutableState<Boolean>,
    interactionEnabled: Boolean,
    goBack: () -> Unit,
    goHome: (String) -> Unit,
    coroutineScope: CoroutineScope,
    loading: MutableState<Map<String, LoadState>>,
    errors: MutableState<Map<String, String>>,
    loadingMore: MutableState<Map<String, Boolean>>,
    endReached: MutableState<Map<String, Boolean>>,
    target: Pair<String, Int>,
) {
    val (selected, tabIndex) = target
    // Only learning routes include the active learning code, so other routes keep one key
    // whichever entry is active; for example, account a on settings:about gives a::settings:about.
    val learningCode = if (selected.startsWith("learning")) repository.learning.active else ""
    // Saved-state key: account, active learning entry and the route (or the tab index when the route is blank)
    val activeTerm = "${preferences.activeAccount}:$learningCode:${selected.ifBlank { "tab:$tabIndex" }}"
    if (selected == "settings:about") {
        // The keyed remember calls enter once per key rather than on every recomposition.
        remember(activeTerm) { aboutExpiry.enter(activeTerm, savedStateHolder); true }
        // The result of expiry is disposed when the key changes or the about page leaves
        // composition.
        DisposableEffect(activeTerm) { aboutExpiry.expiry(activeTerm) }
    }
    // Saveable state inside is stored under activeTerm, so returning to a combination restores its
    // own state.
    savedStateHolder.SaveableStateProvider(activeTerm) {
        settingsTabContent(
            selected = selected,
            state = tabIndex,
            scrollState = scrollState,
            selectedItem = selectedItem,
            pendingAboutAutoScroll = pendingAboutAutoScroll,
            repository = repository,
            preferences = preferences,
            interactionEnabled = interactionEnabled,
            goBack = goBack,
            goHome = goHome,
            coroutineScope = coroutineScope,
            loading = loading,
            errors = errors,
            loadingMore = loadingMore,
            endReached = endReached,
        )
    }
}
