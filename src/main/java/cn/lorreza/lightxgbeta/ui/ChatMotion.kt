package cn.lorreza.lightxgbeta.ui

import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring

/** Spring specs shared by the chat animations. */
object ChatMotion {
    /** No bounce: an overdamped, very stiff spring that settles quickly without overshooting. */
    fun firm(): SpringSpec<Float> = spring(dampingRatio = 1.1547f, stiffness = 1200f)

    /** User response: an underdamped spring that may overshoot slightly before settling. */
    fun feedback(): SpringSpec<Float> = spring(dampingRatio = 0.4617f, stiffness = 380f)
}
