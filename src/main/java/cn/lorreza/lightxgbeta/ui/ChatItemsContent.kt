/*
 * Draws one lazy-list chat row: it looks up the message by index, colours it by role and passes
 * ChatMessageTile a render callback.
 */
package cn.lorreza.lightxgbeta.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember

import cn.lorreza.lightxgbeta.domain.ChatMessage

internal class ChatItemsContent(
    private val items: List<ChatMessage>,
    private val palette: ChatPalette,
    private val last: ChatMessage?,
    private val renderRevision: MutableIntState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val message = items[i]
        val isUser = message.role == "user"
        val containerColor = if (isUser) palette.raised else palette.panel
        // The callback is remembered per message and newest message, so it is rebuilt when either
        // changes and never compares against a stale last.
        ChatMessageTile(
            message,
            containerColor,
            remember(message, last) { RenderRevisionAction(message, last, renderRevision) },
        )
    }
}
