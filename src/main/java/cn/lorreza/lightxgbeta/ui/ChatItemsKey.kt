/*
 * Turns a per-message key function into an index lookup; the index must lie within items.
 */
package cn.lorreza.lightxgbeta.ui

import cn.lorreza.lightxgbeta.domain.ChatMessage

class ChatItemsKey(
    private val key: (cn.lorreza.lightxgbeta.domain.ChatMessage) -> Any,
    private val items: List<ChatMessage>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
