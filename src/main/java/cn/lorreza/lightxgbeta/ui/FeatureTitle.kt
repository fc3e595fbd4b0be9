/*
 * Lays out a feature's icon and its single-line title inside a column, with any spare height
 * between them.
 */
package cn.lorreza.lightxgbeta.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import cn.lorreza.lightxgbeta.navigation.CampusFeature

@Composable
internal fun ColumnScope.FeatureTitle(
    feature: CampusFeature,
    commonTitleStyle: TextStyle
) {
    FeatureIcon(feature)
    // Weight 1 takes all leftover height in the column and pushes the title to the bottom, which
    // is why this runs with a ColumnScope receiver.
    Spacer(Modifier.weight(1f))
    // The title never wraps, so text wider than the column is cut off rather than shown on a
    // second line.
    Text(
        text = feature.title,
        modifier = Modifier.fillMaxWidth(),
        overflow = TextOverflow.Clip,
        softWrap = false,
        maxLines = 1,
        style = commonTitleStyle
    )
}
