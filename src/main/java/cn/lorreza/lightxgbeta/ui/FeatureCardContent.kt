/*
 * Draws one feature row with its icon, title and description. When sorting is off, tapping the row
 * runs an OpenOrCollapseAction built from open, id and expandedState. When sorting is on, the row
 * stops responding to taps and shows a drag handle instead. The handle reports its layout position
 * into handleBounds under this row's id and exposes accessibility actions that reorder orderState.
 * The caller owns all the mutable state and the map.
 */
package cn.lorreza.lightxgbeta.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.lorreza.lightxgbeta.data.CampusRepository
import cn.lorreza.lightxgbeta.navigation.CampusFeature

/**
 * Holds the row's callbacks and shared state so that invoke can build stable helper objects from
 * them. The handle's bounds are stored under id.
 */
internal class FeatureCardContent(
    private val open: (String) -> Unit,
    private val id: String,
    private val sortingState: MutableState<Boolean>,
    private val expandedState: MutableState<String?>,
    private val handleBounds: MutableMap<String, Rect>,
    private val feature: CampusFeature,
    private val repo: CampusRepository,
    private val orderState: MutableState<List<String>>,
    private val draggingIdState: MutableState<String?>
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // The action is rebuilt only when open or id changes, so recompositions reuse one onClick
        // instance.
        val toggle = remember(open, id) { OpenOrCollapseAction(open, id, expandedState) }
        Row(
            modifier = Modifier
                .fillMaxSize()
                .clickable(enabled = !sortingState.value, onClick = toggle),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Drag handle, only shown while the list is being sorted
            if (sortingState.value) {
                // onGloballyPositioned hands the recorder the handle's layout coordinates whenever
                // its placement is settled, and the recorder gets the shared map and this row's
                // id.
                val boundsAction = remember(handleBounds, id) { HandleBoundsRecorder(handleBounds, id) }
                // The semantics read orderState and draggingIdState through the state holders, so
                // these keys alone still let the actions see the current order.
                val dragSemantics = remember(feature, id, repo) {
                    FeatureDragSemantics(feature, id, orderState, draggingIdState, repo)
                }
                // The 44dp box gives the handle glyph a fixed touch and focus target.
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .onGloballyPositioned(boundsAction)
                        .semantics(properties = dragSemantics),
                    contentAlignment = Alignment.Center
                ) {
                    Text("☰", fontSize = 25.sp)
                }
            }
            FeatureIcon(feature)
            Spacer(Modifier.width(12.dp))
            // A weight of 1 gives the text column whatever width is left after the handle, the
            // icon and the spacer.
            Column(Modifier.weight(1.0f)) {
                Text(feature.title)
                Text(feature.description, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
