package cn.lorreza.lightxgbeta.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cn.lorreza.lightxgbeta.domain.Lesson
import cn.lorreza.lightxgbeta.domain.QuickSetupState
import cn.lorreza.lightxgbeta.domain.SchoolClock
import cn.lorreza.lightxgbeta.navigation.CampusFeature
import cn.lorreza.lightxgbeta.navigation.FeatureRegistry
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

@Composable
private fun NowScreen(
    quickSetup: QuickSetupState,
    now: LocalDateTime,
    lessons: List<Lesson>,
    week: Int,
    miSans: Boolean,
    learningFeatures: List<CampusFeature>,
    openQuickSetup: () -> Unit,
    open: (String) -> Unit
) {
    // Captured during composition because the onSizeChanged callback cannot read composition
    // locals, and it needs density to turn pixels into dp.
    val density = LocalDensity.current
    // Height of the frosted header, used to keep the content below it
    var headerHeight by remember { mutableStateOf(0.dp) }
    // Children of the Box are drawn in order, so the header is painted over the scrolling column
    // and content scrolls beneath it.
    Box(Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(top = headerHeight),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            GlassCard(Modifier.fillMaxWidth(), openQuickSetup, 18.dp) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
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
                // The registry must contain "learning"; otherwise the !! throws while composing.
                val learning = FeatureRegistry.find("learning")!!
                FeatureTile(learning, Modifier.weight(1f)) { open("learning") }
                // Every tile in this row takes an equal share of the width. With 320dp of width
                // and three tiles, two 12dp gaps leave (320 - 24) / 3 ≈ 98.7dp per tile, so more
                // features mean smaller tiles.
                learningFeatures.forEach { feature ->
                    FeatureTile(feature, Modifier.weight(1f)) { open(feature.id) }
                }
            }

            QuickPair { open(it) }
        }

        FrostedSurface(
            Modifier
                .fillMaxWidth()
                .onSizeChanged { headerHeight = with(density) { it.height.toDp() } }
        ) {
            Box(
                Modifier
                    .statusBarsPadding()
                    .padding(horizontal = 20.dp)
                    .padding(top = 8.dp, bottom = 4.dp)
            ) {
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

@Composable
private fun QuickPair(open: (String) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // Both ids must be registered, or the !! throws.
        listOf("study", "attendance").forEach { id ->
            val feature = FeatureRegistry.find(id)!!
            FeatureTile(feature, Modifier.weight(1f)) { open(id) }
        }
    }
}

@Composable
fun FeatureTile(
    feature: CampusFeature,
    modifier: Modifier = Modifier,
    click: () -> Unit
) {
    // Height is forced to equal the width that the caller's weight assigns, so tiles stay square.
    GlassCard(modifier.aspectRatio(1f), click, 18.dp) {
        // SpaceBetween keeps the icon at the top and the label at the bottom of the square.
        Column(Modifier.fillMaxSize().padding(7.dp), verticalArrangement = Arrangement.SpaceBetween) {
            Icon(
                feature.icon,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary
            )
            Text(feature.label, style = MaterialTheme.typography.labelLarge, color = LocalContentColor.current)
        }
    }
}
