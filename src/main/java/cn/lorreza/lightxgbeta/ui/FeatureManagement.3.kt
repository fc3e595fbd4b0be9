package cn.lorreza.lightxgbeta.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Done
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import cn.lorreza.lightxgbeta.R
import cn.lorreza.lightxgbeta.data.CampusRepository
import cn.lorreza.lightxgbeta.navigation.CampusFeature

import kotlin.math.ceil

import org.json.JSONArray

@Composable
internal fun LifeScreen(repository: CampusRepository, onOpen: (CampusFeature) -> Unit) {
    val preferences by repository.preferences.collectAsState()
    val config = life(preferences)
    val features = config.ordered()
    val common = features.filter { it.id in preferences.pins }
    val density = LocalDensity.current
    val view = LocalView.current
    val listState = rememberLazyListState()
    // 每一行的高度加上列表 14dp 的间距
    val rowHeight = with(density) { 70.dp.toPx() }
    var editing by remember { mutableStateOf(false) }
    // Any preference change resets order to the saved sequence, so unsaved reordering is
    // discarded.
    var order by remember(preferences) { mutableStateOf(features.map { it.id }) }
    var pressed by remember { mutableStateOf<String?>(null) }
    var dragging by remember { mutableStateOf<String?>(null) }
    var dragOffset by remember { mutableFloatStateOf(0f) }
    var listCoordinates by remember { mutableStateOf<LayoutCoordinates?>(null) }
    var listBounds by remember { mutableStateOf<Rect?>(null) }
    val setEditing: (Boolean) -> Unit = {
        editing = it
        pressed = null
    }

    // 由第一个可见的功能行推算出第 0 行在窗口中的顶部位置
    fun featureTopInWindow(): Float? {
        // The function returns null while the list is detached, because window positions are not
        // valid then.
        val coordinates = listCoordinates?.takeIf { it.isAttached } ?: return null
        val item = listState.layoutInfo.visibleItemsInfo.firstOrNull { info ->
            (info.key as? String)?.startsWith("feature:") == true
        } ?: return null
        // The index comes from order rather than the list position, because the heading and common
        // rows come first.
        val index = order.indexOf((item.key as String).removePrefix("feature:"))
        if (index < 0) return null
        // Row 0's window top equals the list's window top plus this item's offset, minus one row
        // stride per row above it. For example, with a list top of 300, an offset of 40, index 2
        // and a stride of 100, the result is 300 + 40 − 200 = 140.
        return coordinates.localToWindow(Offset.Zero).y + item.offset - index * rowHeight
    }

    fun moveDrag(offset: Float) {
        val id = dragging ?: return
        val current = order.indexOf(id)
        if (current < 0) return
        // This keeps the dragged row within the list span. coerceAtLeast(0) stops the upper bound
        // from going negative, which would make coerceIn throw.
        dragOffset = offset.coerceIn(0f, order.lastIndex.coerceAtLeast(0) * rowHeight)
        val next = when {
            // The 0.55 and 0.45 factors add hysteresis. With a stride of 100 and current row 2,
            // the row moves down only past 255, giving (2.56 + 0.45).toInt() = 3. It moves up only
            // below 145, giving ceil(1.44 − 0.45) = 1.
            dragOffset > (current + 0.55f) * rowHeight -> (dragOffset / rowHeight + 0.45f).toInt()
            dragOffset < (current - 0.55f) * rowHeight -> ceil(dragOffset / rowHeight - 0.45f).toInt()
            else -> current
        }.coerceIn(0, order.lastIndex)
        if (next != current) {
            // 固定当前滚动位置，避免列表跟随被移动的项一起滚动
            listState.requestScrollToItem(listState.firstVisibleItemIndex, listState.firstVisibleItemScrollOffset)
            // removeAt runs before add, so next indexes the shortened list. This gives the right
            // result for both upward and downward moves.
            order = order.toMutableList().apply { add(next, removeAt(current)) }
            view.performHapticFeedback(4)
        }
    }

    fun remove(id: String) {
        repository.update { p ->
            val json = life(p).json
            // distinct() keeps repeated removals from duplicating entries in hidden. The removed
            // id is also unpinned.
            json.put("hidden", JSONArray((life(p).hidden + id).distinct()))
            json.put("removeHintSeen", true)
            p.copy(life = json.toString(), pins = p.pins - id)
        }
    }

    fun saveOrder() {
        changeLife(repository) { j ->
            val ids = LifeConfig(j).ordered().map { it.id }
            // Slots in the stored order that hold an id present in order are refilled in order's
            // sequence. Other ids keep their slots. For example, stored [a,b,c,d] with order
            // [c,a,b] gives [c,a,b,d].
            val sorted = order.iterator()
            j.put("order", JSONArray(ids.map { id ->
                if (id in order && sorted.hasNext()) sorted.next() else id
            }))
        }
    }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        val horizontalPadding = 10.dp
        val tilePadding = 20.dp
        // 常用功能每行三个，标题可用宽度扣除两侧边距与方块内边距
        val titleWidth = ((constraints.maxWidth - with(density) { horizontalPadding.roundToPx() } * 2) / 3 -
            with(density) { tilePadding.roundToPx() } * 2).coerceAtLeast(1)
        val titleStyle = rememberCommonTitleStyle(common.map { it.title }, titleWidth)
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .onGloballyPositioned {
                    listBounds = it.boundsInWindow()
                    listCoordinates = it
                }
                .pointerInput(pressed) {
                    if (pressed == null) return@pointerInput
                    awaitEachGesture {
                        awaitFirstDown(requireUnconsumed = false)
                        waitForUpOrCancellation()
                        pressed = null
                    }
                }
                .pointerInput(editing, rowHeight) {
                    if (!editing) return@pointerInput
                    detectDragGesturesAfterLongPress(
                        onDragStart = start@{ position ->
                            val top = featureTopInWindow() ?: return@start
                            val coordinates = listCoordinates ?: return@start
                            val y = coordinates.localToWindow(position).y - top
                            // Presses above row 0, on the headings or common tiles, never start a
                            // drag. Presses below the last row are filtered out by getOrNull.
                            if (y < 0f) return@start
                            val index = (y / rowHeight).toInt()
                            dragging = order.getOrNull(index) ?: return@start
                            // The offset starts at the row's own top, so the row's translation is
                            // zero when dragging begins.
                            dragOffset = index * rowHeight
                        },
                        onDrag = { change, amount ->
                            change.consume()
                            moveDrag(dragOffset + amount.y)
                        },
                        onDragEnd = {
                            if (dragging != null) saveOrder()
                            dragging = null
                        },
                        onDragCancel = { dragging = null }
                    )
                },
            state = listState,
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            item("life-heading") {
                Text(
                    stringResource(R.string.feature_manage),
                    Modifier.padding(horizontal = 20.dp),
                    style = MaterialTheme.typography.titleLarge
                )
            }
            itemsIndexed(common.chunked(3), key = { index, _ -> "common:$index" }) { _, row ->
                Row(Modifier.fillMaxWidth().padding(horizontal = horizontalPadding)) {
                    row.forEach { feature ->
                        Box(
                            Modifier
                                .weight(1f)
                                .clickable { onOpen(feature) }
                                .padding(horizontal = tilePadding, vertical = 8.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(feature.title, style = titleStyle, maxLines = 1)
                        }
                    }
                    // Spacers pad a short last row so its tiles keep a third of the width.
                    repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
            item("all-heading") {
                Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp), horizontalArrangement = Arrangement.End) {
                    IconButton({
                        // Leaving edit mode saves the current order.
                        if (editing) saveOrder()
                        editing = !editing
                        pressed = null
                    }) {
                        Icon(if (editing) Icons.Outlined.Done else Icons.Outlined.Edit, null)
                    }
                }
            }
            itemsIndexed(
                order.mapNotNull { id -> features.firstOrNull { it.id == id } },
                key = { _, feature -> "feature:${feature.id}" }
            ) { index, feature ->
                val moving = feature.id == dragging
                Row(
                    Modifier
                        .fillMaxWidth()
                        .graphicsLayer { if (moving) translationY = dragOffset - index * rowHeight }
                        .clickable { if (editing) pressed = feature.id else onOpen(feature) }
                        .padding(horizontal = 20.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(feature.title, Modifier.weight(1f))
                    if (pressed == feature.id) {
                        IconButton({
                            pressed = null
                            remove(feature.id)
                        }) { Icon(Icons.Outlined.Delete, null) }
                    }
                }
            }
            item("life-footer") {
                TextButton({ setEditing(true) }, Modifier.fillMaxWidth().padding(bottom = 18.dp)) {
                    Icon(Icons.Outlined.Edit, null)
                }
            }
        }
    }
}
