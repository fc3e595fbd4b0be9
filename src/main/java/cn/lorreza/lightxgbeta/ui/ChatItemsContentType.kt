/*
 * Adapts a per-message content-type function to an index lookup by reading the message from items.
 */
package cn.lorreza.lightxgbeta.ui

import cn.lorreza.lightxgbeta.domain.ChatMessage

class ChatItemsContentType(
    private val contentType: (cn.lorreza.lightxgbeta.domain.ChatMessage) -> Any?,
    private val items: List<ChatMessage>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
