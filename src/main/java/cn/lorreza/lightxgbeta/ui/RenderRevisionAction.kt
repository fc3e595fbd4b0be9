package cn.lorreza.lightxgbeta.ui

import androidx.compose.runtime.MutableIntState

import cn.lorreza.lightxgbeta.domain.ChatMessage

// Bumps the render revision only when the newest message reports a render.
internal class RenderRevisionAction(
    private val message: ChatMessage,
    private val last: cn.lorreza.lightxgbeta.domain.ChatMessage?,
    private val renderRevision: MutableIntState,
) : () -> Unit {
    /**
     * Compares ids, not instances; a null last never matches, so nothing bumps.
     */
    override fun invoke() { if (message.id == last?.id) renderRevision.intValue++ }
}
