package cn.lorreza.lightxgbeta.ui

import kotlin.Pair

/** 一篇帮助条目: 分类 / 标题 / 摘要 + 使用/原理/注意 三段。 */
data class HelpArticle(
    val id: String,
    val category: String,
    val title: String,
    val summary: String,
    val use: String,
    val principle: String,
    val notes: String,
) {
    /**
     * Built once at construction. The newline joins mean a query with no newline never matches
     * across two fields.
     */
    val searchText: String =
        listOf(category, title, summary, use, principle, notes).joinToString("\n")

    /**
     * Rebuilt on each read; the list order is use, principle, notes.
     */
    val sections: List<Pair<String, String>> get() = listOf(
        "怎么使用" to use,
        "它是怎样运作的" to principle,
        "常见情况" to notes,
    )
}
