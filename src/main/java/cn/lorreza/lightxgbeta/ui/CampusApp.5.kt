package cn.lorreza.lightxgbeta.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import cn.lorreza.lightxgbeta.data.CampusRepository
import cn.lorreza.lightxgbeta.domain.Course
import cn.lorreza.lightxgbeta.domain.SchoolClock
import java.time.LocalDate
import java.time.LocalDateTime

@Composable
private fun NowScreen(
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
    // The day's courses are computed only once the semester start is confirmed, and stay empty
    // otherwise. The stored semester must parse as an ISO date. Keying on the date recomputes the
    // list when the day changes.
    val today = remember(repository.courses, repository.preferences.semesterConfirmed, repository.preferences.semester, now.toLocalDate()) { if (repository.preferences.semesterConfirmed) SchoolClock.today(repository.courses, now.toLocalDate(), LocalDate.parse(repository.preferences.semester)) else emptyList() }
    val currentTime = now.toLocalTime()
    // One of two greeting variants, picked again for every hour of the day.
    val greetingVariant = remember(now.toLocalDate(), currentTime.hour) { (0..1).random() }
    val contentBackdrop = rememberBackdrop()
    // At least one backdrop source must be provided, because first() throws on an empty list.
    val homeBackdrop = LocalBackdropSources.current.first()
    val blurGaussianEnabled = repository.preferences.realtimeGaussianBlur
    // Realtime blur adds the content backdrop as a second source behind the header.
    val homeBackdrops = remember(homeBackdrop, contentBackdrop, blurGaussianEnabled) { if (blurGaussianEnabled) listOf(homeBackdrop, contentBackdrop) else listOf(homeBackdrop) }
    // This is a guess used until the header reports its real height. It then drives the list's top
    // padding and the pull sheet offset.
    var statusBarHeight by remember { mutableStateOf(112.dp) }
    val density = LocalDensity.current
    val customHome = repository.preferences.customHomeEnabled
    val homeModules = repository.preferences.homeModules
    // Preferences are read at click time, so the dorm need not be a remember key. With no dorm
    // set, the dorm picker opens instead of electricity.
    val onElectricity: () -> Unit = remember(repository, dorm, open) { { if (repository.preferences.dorm == null) dorm() else open("electricity") } }
    val currentCourseCard: @Composable () -> Unit = {
        GlassCard(Modifier.fillMaxWidth(), cornerRadius = 24.dp) {
            // An empty day, including an unconfirmed semester, sends the tap to semester setup.
            // Otherwise it opens the running course, and does nothing between classes.
            CurrentCourseCard(today, currentTime, { if (today.isEmpty()) semester() else SchoolClock.currentCourse(today, currentTime)?.let(course) })
        }
    }
    val quickEntries: @Composable () -> Unit = {
        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            contentPadding = PaddingValues(horizontal = 18.dp, vertical = 8.dp),
            modifier = Modifier.fillMaxWidth()
        ) {
            items(Feature.entries) { item ->
                ColorfulIconItem(item) {
                    // The specific routes are checked before the shared route table. Any other
                    // feature falls back to a "feature:" route built from its name.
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
    // The indicator stays visible while either refresh is running.
    val refreshing = repository.refreshing || repository.schoolRefreshing
    CampusPullRefresh(
        refreshing = refreshing,
        onRefresh = refresh,
        sheetOffset = (statusBarHeight + 8.dp)
    ) { pullModifier ->
        Box(
            Modifier
                .fillMaxSize()
                .then(pullModifier)
        ) {
            // Capture the real background of the theme while modal/top bars use it as a dynamic backdrop.
            Box(Modifier.fillMaxSize().textureBackgroundSource(contentBackdrop, blurGaussianEnabled)) { gradientBackground(MaterialTheme.colorScheme) }
            if (customHome) {
                CustomHomeScreen(
                    modules = homeModules,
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
                // The custom home replaces the list and header. The header is never measured here,
                // so statusBarHeight keeps its last value.
                return@Box
            }
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(top = statusBarHeight + 20.dp, bottom = 132.dp),
                verticalArrangement = Arrangement.spacedBy(13.dp)
            ) {
                item { Box(Modifier.padding(horizontal = 18.dp)) { currentCourseCard() } }
                item { quickEntries() }
            }
            CampusHeader(
                dark = dark,
                repository = repository,
                now = now,
                greetingVariant = greetingVariant,
                backdrops = homeBackdrops,
                onNoticeClick = { open("notices") },
                onGreetingLongClick = keys,
                onElectricityClick = onElectricity,
                modifier = Modifier.onGloballyPositioned { coordinates -> statusBarHeight = with(density) { coordinates.size.height.toDp() } }
            )
        }
    }
}
