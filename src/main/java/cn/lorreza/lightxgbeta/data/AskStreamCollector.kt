/*
 * Gathers streamed answer chunks into a buffer shared with the caller and shows them at two rates.
 * Each chunk first checks that the scope is active and that neither the chat generation nor the
 * active account has changed, and cancels otherwise. At most once per AI_STREAM_FRAME_MS the
 * answer message is republished. At most once per AI_STREAM_CHECKPOINT_MS it is also saved on IO.
 * The Ref timestamps are owned by the caller, so their values persist across emissions.
 */
package cn.lorreza.lightxgbeta.data

import android.os.SystemClock
import cn.lorreza.lightxgbeta.domain.ChatMessage
import cn.lorreza.lightxgbeta.domain.Preferences
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

private class AskStreamCollector(
    private val scope: CoroutineScope,
    private val generation: Long,
    private val repository: CampusRepository,
    private val preferences: Preferences,
    private val buffer: StringBuilder,
    private val lastFrame: Ref.LongRef,
    private val lastCheckpoint: Ref.LongRef,
    private val answer: ChatMessage,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        scope.ensureActive()
        if (generation != repository.chatGeneration || repository.preferences.activeAccount != preferences.activeAccount) throw CancellationException()
        buffer.append(value)
        val now = SystemClock.uptimeMillis()
        if (now - lastFrame.element >= AI_STREAM_FRAME_MS) {
            publishAnswer(generation, repository, answer, buffer)
            lastFrame.element = now
        }
        if (now - lastCheckpoint.element >= AI_STREAM_CHECKPOINT_MS) {
            publishAnswer(generation, repository, answer, buffer)
            withContext(Dispatchers.IO) { AskSaveChatNestedCoroutine(repository, generation).run() }
            lastCheckpoint.element = now
        }
    }
}

private fun publishAnswer(generation: Long, repository: CampusRepository, answer: ChatMessage, buffer: StringBuilder) {
    // Replaces only the message whose id matches the answer with the full buffer text so far; it
    // does nothing once the chat generation has moved on.
    if (generation == repository.chatGeneration) repository.messages = repository.messages.map { if (it.id == answer.id) it.copy(text = buffer.toString(), status = "streaming") else it }
}
