/*
 * Builds the Compose chat screen and its helpers: link styling for chat text, a size-capped stream
 * reader, a small labelled action and one tile per message. ChatScreen reads messages, the busy
 * flag and preferences from the repository and lays them out in a lazy list. Whenever the message
 * count or renderRevision changes, it jumps to the last message while followTail is set. Picked
 * files go through loadAttachment on the screen's coroutine scope, while sending and stopping go
 * through send and repository.stopAi. Only the draft text and the attachment survive recreation;
 * the other flags are plain remembered state.
 */
package cn.lorreza.lightxgbeta.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import cn.lorreza.lightxgbeta.data.CampusRepository
import cn.lorreza.lightxgbeta.domain.ChatMessage
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import kotlinx.coroutines.launch

private val chatLink = Regex("https?://[^\\s<>\"'）)】]+")

// Plain chat text with its http(s) links underlined and marked with "URL" annotations.
fun String.chatAnnotatedText(): AnnotatedString = buildAnnotatedString {
    // The whole text is appended first, so the offsets found by findAll index the built string
    // directly.
    append(this@chatAnnotatedText)
    chatLink.findAll(this@chatAnnotatedText).forEach { match ->
        addStyle(SpanStyle(textDecoration = TextDecoration.Underline), match.range.first, match.range.last + 1)
        addStringAnnotation("URL", match.value, match.range.first, match.range.last + 1)
    }
}

// Reads the whole stream, failing once it holds more than limit bytes.
internal fun InputStream.readLimited(limit: Int): ByteArray {
    val out = ByteArrayOutputStream()
    val buffer = ByteArray(8192)
    // An empty stream returns an empty array, and a stream of exactly limit bytes passes.
    while (true) {
        val read = read(buffer)
        if (read < 0) break
        out.write(buffer, 0, read)
        // The size is checked only after each chunk is written, so up to limit plus one 8192-byte
        // buffer is held before the throw; with limit 10000, the second full read reaches 16384
        // and fails.
        if (out.size() > limit) throw IOException("too large")
    }
    return out.toByteArray()
}

// Small labelled icon button used under chat messages and code blocks.
@Composable
fun ChatAction(label: String, icon: String, active: Boolean = false, onClick: () -> Unit) {
    val ink = LocalContentColor.current
    Row(
        Modifier.clickable(onClick = onClick).padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // active only tints the icon with the primary color; the label always stays at 70% of the
        // current content color.
        ChatIcon(icon, if (active) MaterialTheme.colorScheme.primary else ink.copy(alpha = .7f), Modifier.size(16.dp))
        Text(label, style = MaterialTheme.typography.labelSmall, color = ink.copy(alpha = .7f))
    }
}

/**
 * Shows one message: user text as plain selectable text, any other role through MarkdownAnswer
 * with a status line, then copy and collapse actions once the message has settled.
 */
@Composable
fun ChatMessageTile(message: ChatMessage, container: Color, rendered: () -> Unit) {
    val clipboard = LocalClipboardManager.current
    val user = message.role == "user"
    // Keyed by message.id, so each message keeps its own expanded flag across recreation, and it
    // starts expanded.
    var expanded by rememberSaveable(message.id) { mutableStateOf(true) }
    Column(
        Modifier.fillMaxWidth().padding(vertical = 4.dp)
            .background(container, RoundedCornerShape(18.dp)).padding(12.dp),
    ) {
        if (user) {
            SelectionContainer { Text(message.text, style = MaterialTheme.typography.bodyLarge) }
        } else {
            MarkdownAnswer(message.id, message.text, message.status == "streaming", message.status == "streaming", expanded, rendered)
            // A finished "complete" message adds nothing; any other non-streaming status is shown
            // in the error color together with its raw value.
            when (message.status) {
                "streaming" -> Text("正在回答…", style = MaterialTheme.typography.labelSmall)
                "complete" -> Unit
                else -> Text("回答未完成（${message.status}）", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall)
            }
        }
        // The actions are hidden while the answer streams or when the text is blank.
        if (message.status != "streaming" && message.text.isNotBlank()) {
            Row {
                // Copies message.text as stored, so Markdown source is copied and not the rendered
                // form.
                ChatAction("复制", "copy") { clipboard.setText(AnnotatedString(message.text)) }
                // Only non-user messages get the toggle, since the user branch never reads
                // expanded.
                if (!user) ChatAction(if (expanded) "收起" else "展开", if (expanded) "collapse" else "expand") { expanded = !expanded }
            }
        }
    }
}

// AI chat: streamed Markdown answers, an optional UTF-8 text attachment, stop and clear.
@Composable
fun ChatScreen(repository: CampusRepository, back: () -> Unit, onOpenPage: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // text and attachment are saved across configuration changes; attachmentExpanded, followTail,
    // renderRevision and clearing reset to their defaults.
    val text = rememberSaveable { mutableStateOf("") }
    val attachment = rememberSaveable { mutableStateOf("") }
    val attachmentExpanded = remember { mutableStateOf(false) }
    val followTail = remember { mutableStateOf(true) }
    // Handed to ChatItemsContent; any change to it restarts the scroll effect below even when no
    // message was added.
    val renderRevision = remember { mutableIntStateOf(0) }
    var clearing by remember { mutableStateOf(false) }
    val messages = repository.messages
    val listState = rememberLazyListState()
    val palette = ChatPalette(
        MaterialTheme.colorScheme.surface,
        MaterialTheme.colorScheme.surface.copy(alpha = .72f),
        MaterialTheme.colorScheme.primary.copy(alpha = .14f),
        MaterialTheme.colorScheme.surface,
    )
    // OpenDocument yields null on cancel, which does nothing; loading runs in the composition's
    // scope and is cancelled if the screen leaves composition.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        uri?.let { scope.launch { loadAttachment(context, it, attachment, attachmentExpanded, repository) } }
    }
    LaunchedEffect(messages.size, renderRevision.intValue) {
        // The isNotEmpty guard avoids scrolling to index -1; the target is the last message, not
        // the trailing spacer item.
        if (followTail.value && messages.isNotEmpty()) listState.scrollToItem(messages.size - 1)
    }
    PageFrame("AI 对话", back, "模型 ${repository.preferences.aiModel}", scroll = false) {
        if (repository.preferences.deepSeekKey.isBlank()) {
            // Appears only while the key is blank; tapping it opens the "settings:keys" page.
            GlassCard(Modifier.fillMaxWidth(), { onOpenPage("settings:keys") }) { Text("请先在 Key 管理中填写 DeepSeek Key") }
        }
        val content = ChatItemsContent(messages, palette, messages.lastOrNull(), renderRevision)
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            state = listState,
            contentPadding = PaddingValues(vertical = 8.dp),
        ) {
            if (messages.isEmpty()) item { Text("有什么想问的？回答会参考你当前的课程。", style = MaterialTheme.typography.bodyMedium) }
            // Keys come from message ids, which must be unique because LazyColumn rejects
            // duplicate keys; contentType groups items by role.
            items(messages.size, key = ChatItemsKey({ it.id }, messages), contentType = ChatItemsContentType({ it.role }, messages)) { i ->
                content(this, i)
            }
            item(content = chatScreenSpacerItem)
        }
        if (attachment.value.isNotBlank()) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The length counts UTF-16 characters; the expanded preview shows at most the
                // first 2000 of them, and height is capped at 160dp.
                Text(
                    "附件 ${attachment.value.length} 字" + if (attachmentExpanded.value) "\n" + attachment.value.take(2000) else "",
                    Modifier.weight(1f).clickable { attachmentExpanded.value = !attachmentExpanded.value }.heightIn(max = 160.dp),
                    style = MaterialTheme.typography.bodySmall,
                )
                // Removing resets the preview flag too, so the next attachment starts collapsed.
                TextButton({ attachment.value = ""; attachmentExpanded.value = false }, content = chatScreenRemoveText)
            }
        }
        // Input is locked while the repository reports aiBusy.
        OutlinedTextField(
            text.value, { text.value = it }, Modifier.fillMaxWidth().heightIn(max = 180.dp),
            placeholder = { Text("输入问题") },
            enabled = !repository.aiBusy,
        )
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            ChatAction("附件", "attach") { picker.launch(arrayOf("text/*", "application/json")) }
            ChatAction("清空", "other") { clearing = true }
            // The empty weighted Text pushes the send or stop action to the far right.
            Text("", Modifier.weight(1f))
            // While busy the send action is swapped for stop; otherwise the send icon is
            // highlighted only when text is non-blank, though the click calls send either way.
            if (repository.aiBusy) ChatAction("停止", "stop", true) { repository.stopAi() }
            else ChatAction("发送", "send", text.value.isNotBlank()) { send(repository, text, attachment, followTail, attachmentExpanded) }
        }
    }
    // The dialog is drawn outside PageFrame; confirming clears the "chat" data and then closes it,
    // while dismissing or cancelling only closes it.
    if (clearing) {
        AlertDialog(
            onDismissRequest = { clearing = false },
            title = { Text("清空对话记录？") },
            text = { Text("本机保存的全部 AI 对话都会被删除。") },
            confirmButton = {
                TextButton({
                    repository.clearData("chat")
                    clearing = false
                }) { Text("清空") }
            },
            dismissButton = { TextButton({ clearing = false }) { Text("取消") } },
        )
    }
}
