package cn.lorreza.lightxgbeta.ui

import android.net.Uri
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.geometry.Offset
import cn.lorreza.lightxgbeta.data.CampusRepository
import cn.lorreza.lightxgbeta.domain.Course
import cn.lorreza.lightxgbeta.domain.HomeModule
import cn.lorreza.lightxgbeta.domain.Preferences
import cn.lorreza.lightxgbeta.domain.TodoFilter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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

private fun setOffsetIfAbsent(offset: MutableState<Offset?>, point: Offset) {
    // The first point wins. Later points are ignored until the offset is cleared elsewhere.
    if (currentOffset(offset) == null) setOffset(offset, point)
}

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

private fun onCurrentRouteReturn(
    targetRoute: String,
    route: MutableState<String>,
    repository: CampusRepository,
    notices: MutableState<List<String>>,
    detail: MutableState<Boolean>,
    history: MutableState<ArrayList<String>>
) {
    // Goes back only if targetRoute is still on screen. A late callback after the user has already
    // navigated away then pops nothing.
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

private fun launchSync(scope: CoroutineScope, repository: CampusRepository) {
    // Runs in the given scope, so the click does not block, and the sync stops if that scope is
    // cancelled.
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

private fun onServiceSelected(
    repository: CampusRepository,
    currentRoute: MutableState<String>,
    history: MutableState<ArrayList<String>>,
    notices: MutableState<List<String>>,
    service: String
) {
    // Only "accounts" and "learning" have their own routes. Every other service is prefixed, so
    // "library" becomes "school:library".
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
    // The click lambda is rebuilt only when one of these keys changes, so recomposition reuses the
    // same onClick.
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

private fun shortcutsNextAction(
    repository: CampusRepository,
    showShortcutIntro: MutableState<Boolean>,
    shortcutIntroSeen: MutableState<Boolean>,
    currentRoute: MutableState<String>,
    history: MutableState<ArrayList<String>>,
    notices: MutableState<List<String>>
) {
    // Dismissal runs first, then navigation, so one tap both closes the intro and opens the
    // shortcuts settings.
    dismissShortcutIntro(repository, showShortcutIntro, shortcutIntroSeen)
    navigate(repository, currentRoute, history, notices, "settings:shortcuts")
}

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
    // The selected course is cleared before switching filters, so no course stays selected across
    // the change.
    setSelectedCourse(selectedCourse, null)
    repository.learning.choose(filter)
    repository.tell(filter.label)
    // Uri.encode keeps an id from adding route segments. For example, "a:b" becomes "a%3Ab", so
    // the route still splits into exactly three parts.
    val courseRoute = "learning:course:${Uri.encode(course.id)}"
    // Drops the saved UI state for the course screen so it opens fresh under the new filter. The
    // key joins the active account, the active learning source and the route. It is built after
    // choose(filter), so it reflects the state after the choice. It only clears something if it
    // matches the key the screen was saved under exactly.
    stateHolder.removeState("${preferences.activeAccount}:${repository.learning.active}:${courseRoute}")
    navigate(repository, currentRoute, history, notices, courseRoute)
}

private fun clearCourseSelection(selectedCourse: MutableState<Course?>) = setSelectedCourse(selectedCourse, null)

/**
 * Starts false.
 */
private fun createBooleanState(): MutableState<Boolean> = mutableStateOf(false)
private fun readFlag(value: MutableState<Boolean>): Boolean = value.value
private fun writeFlag(value: MutableState<Boolean>, enabled: Boolean) {
    value.value = enabled
}

private fun dismissWelcome(repository: CampusRepository, welcomeDismissed: MutableState<Boolean>) {
    // The local flag is set at once, so the welcome hides in this composition without waiting for
    // the repository. The repository update also persists showWelcome = false.
    writeFlag(welcomeDismissed, true)
    repository.update { it.copy(showWelcome = false) }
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
 * Does nothing, so a dismiss request leaves every state unchanged.
 */
private fun ignoreDismissRequest() = Unit
