/*
 * Renders a searchable help index and a detail page for one article, both drawn from the shared
 * helpArticles list. HelpScreen filters that list by a whitespace-split query and reports a tapped
 * article's id through open. HelpArticleScreen takes such an id, looks the article up again, and
 * shows its summary and sections.
 */
package cn.lorreza.lightxgbeta.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons.Filled as MIcons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun HelpScreen(open: (String) -> Unit) {
    // rememberSaveable keeps the typed query across configuration changes, unlike the derived list
    // below.
    var query by rememberSaveable { mutableStateOf("") }
    // Keyed on query, so the filter reruns only when the text changes. A blank query yields no
    // terms, and all() over no terms is true, so every article is shown. For "aes tlv", an article
    // is kept only if its searchText contains both words, ignoring case.
    val visible = remember(query) {
        val terms = query.trim().split(Regex("\\s+")).filter { it.isNotBlank() }
        helpArticles.filter { article ->
            terms.all { term -> article.searchText.contains(term, ignoreCase = true) }
        }
    }
    val listState = rememberViewportListState()

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("搜索教程") },
            placeholder = { Text("例如：Octet String、默认文件、ATR") },
            singleLine = true,
            trailingIcon = {
                if (query.isNotEmpty()) {
                    // The button appears only while there is text, and clearing it restores the
                    // full list.
                    TextButton(onClick = { query = "" }) { Text("清空") }
                }
            },
        )
        // The subtitle shows the total article count while the query is blank, and the match count
        // otherwise.
        Title(
            "使用帮助",
            if (query.isBlank()) "${helpArticles.size} 篇教程 · 使用方法与运作说明" else "找到 ${visible.size} 篇相关教程",
        )
        LazyColumn(
            state = listState,
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            contentPadding = PaddingValues(bottom = 24.dp),
        ) {
            // When nothing matches, this single card is the only item, because items() below adds
            // nothing for an empty list.
            if (visible.isEmpty()) {
                item {
                    GlassCard(Modifier.fillMaxWidth()) {
                        Text("没有匹配的教程。可尝试搜索 ZAMU、AES、TLV、Auth0、LDEV、文件、通知等关键词。")
                    }
                }
            }
            // Keying by id keeps each row's identity stable as the filter changes; ids must be
            // unique, as LazyColumn rejects duplicate keys.
            items(visible, key = { it.id }) { article ->
                ListItem(
                    modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable { open(article.id) },
                    headlineContent = { Text(article.title) },
                    supportingContent = { Text("${article.category} · ${article.summary}") },
                    trailingContent = { Icon(MIcons.ChevronRight, null) },
                )
            }
        }
    }
}

@Composable
fun HelpArticleScreen(id: String) {
    // An unknown or stale id gives null here, which selects the not-found card instead of the
    // article.
    val article = helpArticles.firstOrNull { it.id == id }
    LazyColumn(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        contentPadding = PaddingValues(bottom = 24.dp),
    ) {
        if (article == null) {
            item { GlassCard(Modifier.fillMaxWidth()) { Text("未找到这篇教程。它可能已被移除或 ID 不正确。") } }
        } else {
            item { Title(article.title, article.category) }
            item { GlassCard(Modifier.fillMaxWidth()) { Text(article.summary, style = MaterialTheme.typography.bodyLarge) } }
            // Section headings serve as item keys, so headings must be unique within one article.
            items(article.sections, key = { it.first }) { (heading, body) ->
                GlassCard(Modifier.fillMaxWidth()) {
                    Text(heading, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                    // Only the body text is wrapped, so readers can select and copy it while the
                    // heading stays unselectable.
                    SelectionContainer {
                        Text(body, Modifier.padding(top = 8.dp), lineHeight = 24.sp)
                    }
                }
            }
        }
    }
}
