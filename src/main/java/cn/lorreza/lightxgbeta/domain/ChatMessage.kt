/*
 * Chat entry whose id defaults to a random UUID and whose status defaults to complete.
 */
package cn.lorreza.lightxgbeta.domain

import java.util.UUID

data class ChatMessage(
    val role: String,
    val text: String,
    val id: String = UUID.randomUUID().toString(),
    val status: String = "complete",
)
