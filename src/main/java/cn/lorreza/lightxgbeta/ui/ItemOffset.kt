package cn.lorreza.lightxgbeta.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

internal class ItemOffset(
    private val dragged: Boolean,
    private val dropTargets: Map<String, Float>,
    private val id: String,
    private val index: Int,
    private val pitch: Float,
    private val position: Animatable<Float, AnimationVector1D>,
    private val dragY: MutableFloatState,
    private val wasPlaced: MutableState<Boolean>,
) : (Density) -> IntOffset {
    override fun invoke(offset: Density): IntOffset {
        // A dragged item follows the finger; a placed or dropped item follows the
        // animated position; anything else stays in its own slot.
        val y = when {
            dragged -> dragY.floatValue
            wasPlaced.value || id in dropTargets -> position.value
            else -> index * pitch
        }
        // The offset is relative to the item's own slot, so a resting item gets zero; index 2,
        // pitch 100, y 260 gives 60.
        return IntOffset(0, (y - index * pitch).roundToInt())
    }
}
