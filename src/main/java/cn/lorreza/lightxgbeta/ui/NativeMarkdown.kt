/*
 * Turns a parsed Markdown document into Compose UI. MarkdownAnswer keeps the parsed document in
 * state tied to the answer id and re-parses through a per-id cursor whenever the source text or
 * the streaming flag changes, notifying the caller after each parse. A collapsed, finished answer
 * shows only a clipped preview. Otherwise MarkdownBlocks walks the block tree and MarkdownBlock
 * dispatches on each block's kind string. Inline runs become an AnnotatedString whose URL
 * annotations end up calling the http(s)-only opener built in MarkdownAnswer.
 */
package cn.lorreza.lightxgbeta.ui

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.lorreza.lightxgbeta.ui.markdown.MarkdownCache
import cn.lorreza.lightxgbeta.ui.markdown.MarkdownCursor
import cn.lorreza.lightxgbeta.ui.markdown.MdBlock
import cn.lorreza.lightxgbeta.ui.markdown.MdRow
import cn.lorreza.lightxgbeta.ui.markdown.MdRun
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.conflate
import java.util.Locale

/** Renders a Markdown answer; while streaming, the latest source is parsed incrementally through a cursor. */
@Composable
fun MarkdownAnswer(
    id: String,
    source: String,
    streaming: Boolean,
    animateNew: Boolean,
    expanded: Boolean,
    changed: () -> Unit,
) {
    // rememberUpdatedState lets the long-lived effect below read the newest source, streaming flag
    // and callback without restarting when they change; only a new id restarts it.
    val latestSource by rememberUpdatedState(source)
    val latestStreaming by rememberUpdatedState(streaming)
    val latestNotify by rememberUpdatedState(changed)
    // Cursor and state are remembered per id, so another answer gets a fresh cursor and a state
    // seeded from the cache; that seed may be null, which shows the placeholder below until the
    // first parse lands.
    val cursor = remember(id) { MarkdownCursor() }
    val state = remember(id) { mutableStateOf(MarkdownCache.get(source)) }
    LaunchedEffect(id) {
        // conflate drops snapshots that arrive while a parse is still running, so a burst of
        // streamed text is parsed once for the latest pair instead of once per change.
        snapshotFlow { latestSource to latestStreaming }
            .conflate()
            .collect { (text, live) ->
                state.value = cursor.parse(text, live)
                // The caller is notified through its latest callback after every parse, and again
                // whenever expanded changes.
                latestNotify()
            }
    }
    // Runs on first composition and on every expanded flip, since that switches between the
    // preview and the full block layout.
    LaunchedEffect(expanded) { latestNotify() }
    val ctx = LocalContext.current
    // Only http(s) links with a host are handed to a browser.
    val openLink: (String) -> Unit = remember(ctx) {
        { raw: String ->
            val uri = runCatching { Uri.parse(raw) }.getOrNull()
            // The scheme is lowercased before the check, so HTTPS links pass; any other scheme,
            // and http(s) URIs with a blank or missing host, fall to the unsupported-link toast.
            if (uri?.scheme?.lowercase(Locale.ROOT) in setOf("http", "https") && !uri?.host.isNullOrBlank()) {
                // startActivity throws when no activity handles the intent; runCatching turns that
                // into a toast instead of a crash.
                runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, uri)) }
                    .onFailure { Toast.makeText(ctx, "未找到可用浏览器", Toast.LENGTH_SHORT).show() }
            } else Toast.makeText(ctx, "此链接不支持直接打开", Toast.LENGTH_SHORT).show()
        }
    }
    // Until a document exists, a half-transparent ellipsis is shown and the composable ends early.
    val document = state.value ?: return Text("…", color = LocalContentColor.current.copy(alpha = 0.5f))

    // The preview path needs both collapsed and not streaming, so a streaming answer always
    // renders full blocks even when collapsed.
    if (!expanded && !streaming) {
        // The preview is recomputed only when the document instance changes.
        val preview = remember(document) { document.preview() }
        SelectionContainer {
            Text(
                preview,
                maxLines = 8,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyLarge.copy(lineBreak = LineBreak.Paragraph),
            )
        }
        return
    }

    MarkdownBlocks(document.blocks, animateNew, openLink)
}

@Composable
private fun MarkdownBlocks(blocks: List<MdBlock>, animateNew: Boolean, link: (String) -> Unit) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(9.dp)) {
        // key(block.key) keeps each block's composition and remembered state, such as copy
        // feedback and scroll positions, attached to the same block as the list changes during
        // streaming.
        blocks.forEach { key(it.key) { MarkdownBlock(it, animateNew, link) } }
    }
}

@Composable
private fun MarkdownBlock(block: MdBlock, animateNew: Boolean, link: (String) -> Unit) {
    val ink = LocalContentColor.current
    // Dark mode is inferred from surface luminance below 0.5; it lowers the heading and bold
    // weights slightly.
    val dark = MaterialTheme.colorScheme.surface.luminance() < .5f
    // Kinds not listed here render nothing.
    when (block.kind) {
        "group", "list" -> MarkdownBlocks(block.children, animateNew, link)
        "item" -> Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            // The marker column is at least 24 dp wide, so item bodies line up whenever markers
            // fit that width.
            Text(block.marker, Modifier.widthIn(min = 24.dp).padding(end = 6.dp), style = MaterialTheme.typography.bodyLarge)
            Box(Modifier.weight(1f)) { MarkdownBlocks(block.children, animateNew, link) }
        }
        "quote" -> {
            val edge = ink.copy(alpha = .22f)
            // The quote bar is drawn 1 dp from the left edge with a 2 dp stroke inside the 14 dp
            // start padding, so it needs no extra layout node.
            Box(
                Modifier.fillMaxWidth()
                    .drawBehind { val x = 1.dp.toPx(); drawLine(edge, Offset(x, 0f), Offset(x, size.height), 2.dp.toPx()) }
                    .padding(start = 14.dp)
            ) { MarkdownBlocks(block.children, animateNew, link) }
        }
        "table" -> MarkdownTable(block.rows, link)
        "code" -> MarkdownCode(block)
        "heading" -> {
            // Levels 1 to 3 get 25, 22 and 19 sp, and deeper levels share 17 sp; line height is
            // 1.4 times the size, e.g. 25 sp gives 35 sp.
            val size = when (block.level) { 1 -> 25; 2 -> 22; 3 -> 19; else -> 17 }
            MarkdownText(
                block.runs,
                MaterialTheme.typography.titleMedium.copy(
                    fontSize = size.sp,
                    lineHeight = (size * 1.4f).sp,
                    fontWeight = FontWeight(if (dark) 560 else 600),
                ),
                animateNew,
                link,
            )
        }
        "paragraph" -> MarkdownText(block.runs, MaterialTheme.typography.bodyLarge, animateNew, link)
        "rule" -> HorizontalDivider(Modifier.padding(vertical = 4.dp), color = ink.copy(alpha = .14f))
    }
}

@Composable
internal fun MarkdownText(
    runs: List<MdRun>,
    style: TextStyle,
    animateNew: Boolean,
    link: (String) -> Unit,
    modifier: Modifier = Modifier,
    textAlign: TextAlign = TextAlign.Start,
) {
    val ink = LocalContentColor.current
    val dark = MaterialTheme.colorScheme.surface.luminance() < .5f
    // The annotated text bakes in colors and weights, so it is cached on runs, ink and dark
    // together.
    val text = remember(runs, ink, dark) { runs.markdownAnnotated(ink, dark) }
    // Simple line breaking is used while animating new text, and paragraph-balanced breaking once
    // the text is not animated.
    val textStyle = style.copy(
        color = ink,
        textAlign = textAlign,
        lineBreak = if (animateNew) LineBreak.Simple else LineBreak.Paragraph,
    )
    if (animateNew) {
        Box(modifier) { StreamingAnswerText(text.text, textStyle, text, link) }
    } else {
        // Each URL annotation written by markdownAnnotated becomes a LinkAnnotation whose listener
        // calls the caller's link handler, so clicks go through the http(s) check rather than
        // opening directly.
        val annotated = remember(text, link) {
            AnnotatedString.Builder(text).apply {
                text.getStringAnnotations("URL", 0, text.length).forEach { range ->
                    addLink(
                        LinkAnnotation.Url(range.item, linkInteractionListener = { link(range.item) }),
                        range.start,
                        range.end,
                    )
                }
            }.toAnnotatedString()
        }
        SelectionContainer { Text(annotated, modifier, style = textStyle) }
    }
}

private fun List<MdRun>.markdownAnnotated(ink: Color, dark: Boolean) = buildAnnotatedString {
    this@markdownAnnotated.forEach { r ->
        val at = length
        // at is the length before appending, so every style covers exactly this run's appended
        // text, and a run with several flags stacks them.
        append(r.text.chatAnnotatedText())
        if (r.bold) addStyle(SpanStyle(fontWeight = FontWeight(if (dark) 660 else 700)), at, length)
        if (r.italic) addStyle(SpanStyle(fontStyle = FontStyle.Italic), at, length)
        if (r.code) addStyle(SpanStyle(fontFamily = FontFamily.Monospace, background = ink.copy(alpha = .065f)), at, length)
        r.link?.let {
            addStyle(SpanStyle(textDecoration = TextDecoration.Underline), at, length)
            // The URL tag is what MarkdownText looks up when it builds clickable links.
            addStringAnnotation("URL", it, at, length)
        }
    }
}

@Composable
private fun MarkdownCode(block: MdBlock) {
    val ink = LocalContentColor.current
    val clipboard = LocalClipboardManager.current
    var copied by remember { mutableStateOf(false) }
    // A counter instead of a boolean restarts the effect on every tap: a second copy after 1 s
    // cancels the running delay and shows the check for a fresh 2.5 s.
    val feedback = remember { mutableIntStateOf(0) }
    LaunchedEffect(feedback.intValue) {
        if (feedback.intValue > 0) {
            copied = true
            delay(2500)
            copied = false
        }
    }
    // Remembered per clipboard and block, so the copied text is this block's full code, including
    // trailing newlines that the shown text trims.
    val copy = remember(clipboard, block) { { clipboard.setText(AnnotatedString(block.code)); feedback.intValue += 1 } }
    Column(Modifier.fillMaxWidth().background(ink.copy(alpha = .045f), RoundedCornerShape(12.dp))) {
        Row(Modifier.fillMaxWidth().padding(start = 12.dp, end = 2.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(block.language.ifBlank { "代码" }, Modifier.weight(1f), color = ink.copy(alpha = .6f), style = MaterialTheme.typography.labelSmall)
            ChatAction(if (copied) "代码已复制" else "复制代码", if (copied) "check" else "copy", copied, onClick = copy)
        }
        // Height is capped at 320 dp with scrolling on both axes and softWrap off, so long lines
        // scroll sideways instead of wrapping.
        Box(
            Modifier.fillMaxWidth().heightIn(max = 320.dp)
                .verticalScroll(rememberScrollState()).horizontalScroll(rememberScrollState())
                .padding(start = 12.dp, end = 12.dp, bottom = 12.dp)
        ) {
            SelectionContainer {
                Text(
                    block.code.trimEnd('\n'),
                    softWrap = false,
                    style = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace, lineBreak = LineBreak.Simple),
                    color = ink,
                )
            }
        }
    }
}

@Composable
private fun MarkdownTable(rows: List<MdRow>, link: (String) -> Unit) {
    // An empty table renders nothing, which also keeps the maxOf calls below from throwing on an
    // empty list.
    if (rows.isEmpty()) return
    val ink = LocalContentColor.current
    // The column count comes from the widest row; shorter rows get empty cells for the missing
    // columns.
    val columns = rows.maxOf { it.cells.size }
    // Column width follows the longest cell text, clamped between 120 and 240 dp.
    val widths = remember(rows) {
        // Per column, the longest cell text is capped at 18 characters, then times 12 plus 24,
        // clamped to 120..240 dp; e.g. 5 characters gives 84, raised to 120, and 18 or more gives
        // 240.
        List(columns) { column -> ((rows.maxOf { row -> (row.cells.getOrNull(column)?.runs?.sumOf { it.text.length } ?: 0).coerceAtMost(18) } * 12 + 24).coerceIn(120, 240)).dp }
    }
    val tableWidth = widths.fold(0.dp) { sum, value -> sum + value }
    Box(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())) {
        // The LazyColumn gets the summed fixed width because the horizontal scroll measures its
        // child without a width bound; height is capped at 360 dp, so long tables scroll inside
        // themselves.
        LazyColumn(Modifier.width(tableWidth).heightIn(max = 360.dp)) {
            items(rows.size) { index ->
                val row = rows[index]
                Row(Modifier.width(tableWidth).background(if (row.header) ink.copy(alpha = .055f) else Color.Transparent)) {
                    widths.forEachIndexed { column, width ->
                        Box(
                            Modifier.width(width)
                                .drawBehind {
                                    // Lines are drawn only on a cell's top edge past the first row
                                    // and its left edge past the first column, so only the inner
                                    // grid lines appear.
                                    if (index > 0) drawLine(ink.copy(alpha = .1f), Offset(0f, 0f), Offset(size.width, 0f), 1.dp.toPx())
                                    if (column > 0) drawLine(ink.copy(alpha = .1f), Offset(0f, 0f), Offset(0f, size.height), 1.dp.toPx())
                                }
                                .padding(horizontal = 10.dp, vertical = 8.dp)
                        ) {
                            val style = if (row.header) MaterialTheme.typography.labelMedium else MaterialTheme.typography.bodySmall
                            // Cells pass animateNew as false, so they always take MarkdownText's
                            // selectable path with clickable links.
                            MarkdownText(row.cells.getOrNull(column)?.runs.orEmpty(), style, false, link)
                        }
                    }
                }
            }
        }
    }
}
