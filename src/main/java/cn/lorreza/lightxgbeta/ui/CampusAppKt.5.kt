package cn.lorreza.lightxgbeta.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import cn.lorreza.lightxgbeta.data.CampusRepository
import cn.lorreza.lightxgbeta.domain.Course
import cn.lorreza.lightxgbeta.domain.HomeModule
import cn.lorreza.lightxgbeta.domain.SchoolClock
import cn.lorreza.lightxgbeta.domain.homeModuleRows
import cn.lorreza.lightxgbeta.domain.showLearningOnHome
import cn.lorreza.lightxgbeta.navigation.FeatureRegistry
import java.time.LocalDateTime
import java.time.LocalTime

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
    headerBackdrop: List<Any>,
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
    val fillHeight = Modifier.fillMaxSize().then(innerPullModifier)
    val base = Modifier
    val layoutModifier = base
        .let { if (nativeBackdrop) fillHeight.then(base.recordBackdrop(source)) else fillHeight }
        .verticalScroll(rememberScrollState())
        .padding(horizontal = 20.dp)
        .padding(top = headerOffset(measuredHeaderHeight) + 20.dp)
    Column(modifier = layoutModifier, verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // In custom layout the course banner appears only where a COURSES module sits.
        if (!sortEntries) nextBanner()
        val quickSetup = repository.preferences.quickSetup
        if (quickSetup.offered && !quickSetup.finished) {
            GlassCard(
                modifier = Modifier.fillMaxWidth(),
                onClick = onFinishSetup,
                cornerRadius = 18.dp,
            ) { quickSetupCard(quickSetup, this) }
        }
        if (sortEntries) {
            // The learning module is dropped without an account, so it never takes a row slot.
            val entries = homeLayout.filterNot { it == HomeModule.LEARNING && repository.learning.account == null }
            entries.homeModuleRows().forEach { row ->
                when (row.singleOrNull()) {
                    HomeModule.WEATHER -> WeatherCard(repository, now.toLocalDate(), onWeather)
                    HomeModule.LEARNING -> LearningEntry(repository, remember(onFeature) { { openLearningEntry(onFeature) } })
                    HomeModule.COURSES -> nextBanner()
                    HomeModule.MEAL -> mealCard()
                    else -> Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                        row.forEach { module ->
                            val feature = module.feature?.let(FeatureRegistry::find)
                            if (feature != null) {
                                val openTile = remember(onFeature, feature) { { openFeature(onFeature, feature) } }
                                FeatureTile(feature, Modifier.weight(1f), openTile)
                            } else HomeElectricityTile(repository, wide = module == HomeModule.MONTHLY, modifier = Modifier.weight(1f), onClick = onElectricity)
                        }
                        // A lone tile gets an equal-weight spacer so it keeps half the row width.
                        if (row.size == 1) Spacer(Modifier.weight(1f))
                    }
                }
            }
            if (entries.isEmpty()) Text("尚未添加首页模块", style = MaterialTheme.typography.bodySmall)
        } else {
            // Non-custom layout requires a non-null time; the `!!` throws here if none was passed,
            // and the same value is reused below.
            val ongoing = SchoolClock.active(courses, time!!) != null
            val nextCourse = SchoolClock.upcoming(courses, time, 15) != null
            if (repository.learning.account != null && showLearningOnHome(repository.preferences, repository.courses, now)) LearningEntry(repository, remember(onFeature) { { openLearning(onFeature) } })
            // The meal card is offered only when no course is running or upcoming, so at most one
            // of the quick pair and the meal card is shown.
            val mealTime = !ongoing && !nextCourse && SchoolClock.isMeal(time)
            // A running course puts the quick pair above the weather card, while an upcoming
            // course puts it below.
            if (ongoing) QuickPair(onFeature)
            if (mealTime) mealCard()
            WeatherCard(repository, now.toLocalDate(), onWeather)
            if (nextCourse) QuickPair(onFeature)
            // Fallback grid, used only when nothing time-specific applies: four features ordered
            // by rank, highest first, split into two rows of two.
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
        Spacer(Modifier.height(130.dp))
    }
    // The header's measured size feeds measuredHeaderHeight, which sets the top padding above.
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
