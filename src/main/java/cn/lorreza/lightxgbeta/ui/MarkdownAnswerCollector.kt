/*
 * Parses each emitted answer text and streaming flag into a Markdown document off the main thread,
 * writes it to shared Compose state, then calls the current notify callback.
 */
package cn.lorreza.lightxgbeta.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.lorreza.lightxgbeta.ui.markdown.MarkdownCursor
import cn.lorreza.lightxgbeta.ui.markdown.MdBlock
import cn.lorreza.lightxgbeta.ui.markdown.MdDocument
import cn.lorreza.lightxgbeta.ui.markdown.MdRun
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

private class MarkdownAnswerCollector(
    private val cursor: MarkdownCursor,
    private val document: MutableState<MdDocument>,
    private val notify: State<() -> Unit>,
) : FlowCollector<Pair<String, Boolean>> {
    override suspend fun emit(value: Pair<String, Boolean>) {
        val (output, streaming) = value
        val parsed = withContext(Dispatchers.Default) {
            // If parsing throws, the whole text becomes one plain paragraph block, so collection
            // keeps going.
            runCatching { cursor.parse(output, streaming) }
                .getOrElse { MdDocument(listOf(MdBlock("fallback", "paragraph", listOf(MdRun(output))))) }
        }
        document.value = parsed
        notify.value()
        // Only streaming updates pause 48 ms, pacing redraws; the final one returns at once.
        if (streaming) delay(48)
    }
}
