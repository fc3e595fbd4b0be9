/*
 * Draws one row of a feature grid whose features are already grouped into rows: row i's features
 * become equally weighted square cards, and tapping a card opens its own feature.
 */
package cn.lorreza.lightxgbeta.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp

import cn.lorreza.lightxgbeta.navigation.CampusFeature

private class LifeScreenRowContent(
    private val items: List<List<CampusFeature>>,
    private val commonGap: Dp,
    private val open: (CampusFeature) -> Unit,
    private val commonPadding: Dp,
    private val commonTitleStyle: TextStyle,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val rowItems = items[i]
        Row(
            horizontalArrangement = Arrangement.spacedBy(commonGap),
            verticalAlignment = Alignment.Top,
        ) {
            rowItems.forEach { feature ->
                GlassCard(
                    modifier = Modifier.weight(1f).aspectRatio(1f),
                    onClick = { open(feature) },
                    padding = commonPadding,
                    content = { FeatureTitle(feature, commonTitleStyle) },
                )
            }
            // Fills leftover columns with equally weighted spacers so a short row keeps
            // three-column widths: a row of 2 adds 1 spacer, which leaves each card one third
            // wide. With more than 3 items the count is negative, repeat runs zero times, and the
            // cards simply share the full width.
            repeat(3 - rowItems.size) { Spacer(Modifier.weight(1f)) }
        }
    }
}
