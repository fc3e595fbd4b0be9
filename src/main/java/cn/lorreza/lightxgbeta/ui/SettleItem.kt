/*
 * Settles a list item's animated vertical position into its slot at index times pitch, for example
 * 144 for index 3 and pitch 48. The shared wasPlaced flag and any drop point taken from the shared
 * map choose between a snap and a 220 ms glide.
 */
package cn.lorreza.lightxgbeta.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope

internal class SettleItem(
    private val dragged: Boolean,
    private val position: Animatable<Float, AnimationVector1D>,
    private val dropTargets: MutableMap<String, Float>,
    private val id: String,
    private val index: Int,
    private val pitch: Float,
    wasPlacedState: MutableState<Boolean>,
    settlingIdState: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    private var wasPlaced by wasPlacedState
    private var settlingId by settlingIdState

    override suspend fun invoke(scope: CoroutineScope) {
        if (dragged) {
            // A dragged item halts its animation and is marked placed, so its next settle glides
            // rather than jumps.
            position.stop()
            wasPlaced = true
            return
        }
        // Removing the entry uses each drop point only once, so a later settle cannot replay it.
        val dropTargetY = dropTargets.remove(id)
        // A first placement without a drop point jumps straight into its slot;
        // otherwise the item glides there, starting from the drop point if one exists.
        if (wasPlaced || dropTargetY != null) {
            if (dropTargetY != null) position.snapTo(dropTargetY)
            position.animateTo(
                targetValue = index * pitch,
                animationSpec = tween(
                    durationMillis = 220,
                    easing = LinearOutSlowInEasing,
                ),
            )
        } else {
            position.snapTo(index * pitch)
        }
        // Clears the settling marker only when it still names this item.
        if (settlingId == id) settlingId = null
        wasPlaced = true
    }
}
