/*
 * Synchronized LRU cache of parsed documents keyed by source text, capped at 24 entries and
 * 300,000 key characters; put() ignores results whose epoch is older than the last clear().
 */
package cn.lorreza.lightxgbeta.ui.markdown

import java.util.LinkedHashMap

object MarkdownCache {
    private val values = LinkedHashMap<String, MdDocument>(16, .75f, true)
    private var characters = 0
    private var generation = 0

    @Synchronized
    fun epoch() = generation

    @Synchronized
    fun clear() { generation++; values.clear(); characters = 0 }

    @Synchronized
    fun get(source: String) = values[source]

    @Synchronized
    fun put(source: String, document: MdDocument, epoch: Int) {
        if (epoch != generation || source.length > 300_000) return
        if (values.put(source, document) == null) characters += source.length
        while (characters > 300_000 || values.size > 24) {
            // Access order puts the least recently read or written entry first.
            val oldest = values.entries.first()
            characters -= oldest.key.length; values.remove(oldest.key)
        }
    }
}
