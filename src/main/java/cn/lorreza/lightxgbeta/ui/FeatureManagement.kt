/*
 * Stores the life-page settings as a JSON string in Preferences.lifeState and builds two screens
 * on top of them. The life screen shows pinned and frequently used tiles above a list that can be
 * reordered by long-press drag. The manager screen lists built-in features and user-made AppLinks.
 * Every write goes through repository.update, usually via changeLife: it parses the stored JSON
 * with life, lets a caller edit it in place, and stores its string form back. Custom features
 * carry ids starting with "custom:" and travel as JSON built by featureJson and checked by
 * validatedFeature. Composables keep transient UI state in MutableState holders that they pass to
 * small helpers.
 */
package cn.lorreza.lightxgbeta.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.size
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.lorreza.lightxgbeta.data.CampusRepository
import cn.lorreza.lightxgbeta.domain.Preferences
import cn.lorreza.lightxgbeta.navigation.CampusFeature

import kotlinx.coroutines.Job

import org.json.JSONArray
import org.json.JSONObject
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.platform.LocalView
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.res.stringResource
import cn.lorreza.lightxgbeta.R
import kotlin.math.ceil
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.rounded.GridView
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import android.view.HapticFeedbackConstants
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.FilledTonalButton
import androidx.compose.runtime.key
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.rounded.Add
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.OutlinedTextField
import java.util.UUID
import android.view.View
import androidx.compose.foundation.lazy.LazyListState

/**
 * A null receiver yields an empty list: the length falls back to 0, so the range is empty and the
 * this!! inside map never runs.
 */
fun JSONArray?.strings(): List<String> = (0 until (this?.length() ?: 0)).map { this!!.getString(it) }
/**
 * Same empty-on-null behaviour; getJSONObject throws JSONException for an element that isn't an
 * object.
 */
fun JSONArray?.stringsObjects(): List<JSONObject> = (0 until (this?.length() ?: 0)).map { this!!.getJSONObject(it) }

/**
 * An unparsable lifeState falls back to an empty JSONObject, so callers always get a config
 * instead of a parse exception; developerMode is passed alongside it.
 */
fun life(p: Preferences): LifeConfig = LifeConfig(runCatching { JSONObject(p.lifeState) }.getOrNull() ?: JSONObject(), p.developerMode)

/**
 * The JSON is parsed from the preferences handed to the update lambda, not from an earlier
 * snapshot, so the action edits the current saved state. The action mutates root in place and its
 * return value is ignored; root is then serialized back into lifeState. The result is the Job
 * returned by repository.update.
 */
fun changeLife(repo: CampusRepository, action: (JSONObject) -> Unit): Job = repo.update { p ->
    val root = life(p).json; action(root); p.copy(lifeState = root.toString())
}

/**
 * The id is looked up in freshly parsed preferences, so a stale id from an older screen reports
 * that the feature was deleted instead of launching. A disabled custom-AppLink switch blocks every
 * launch.
 */
fun openCustom(context: Context, repo: CampusRepository, id: String) {
    val life = life(repo.preferences)
    if (!life.enabled) return repo.tell("自建 AppLink 功能已关闭")
    val feature = life.custom.firstOrNull { it.id == id } ?: return repo.tell("功能已删除")
    launchCustom(context, repo, feature)
}

/**
 * With no link, the intent is the app's launch intent from PackageManager, which is null when the
 * package isn't installed or has no launcher entry. With a link, it is an ACTION_VIEW intent
 * restricted to the feature's package by setPackage. FLAG_ACTIVITY_NEW_TASK lets startActivity run
 * from a non-Activity context. ActivityNotFoundException means nothing in that package handles the
 * link. Any other exception, including a null packageName when there is no link, gets the generic
 * message.
 */
fun launchCustom(context: Context, repo: CampusRepository, f: CampusFeature) = try {
    val intent = if (f.link == null) context.packageManager.getLaunchIntentForPackage(f.packageName!!) else
        Intent(Intent.ACTION_VIEW, Uri.parse(f.link)).setPackage(f.packageName)
    if (intent == null) repo.tell("对应的 App 未安装或没有可启动入口")
    else context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
} catch (_: ActivityNotFoundException) {
    repo.tell("对应的 App 未安装或不支持该链接")
} catch (_: Exception) {
    repo.tell("对应的 App 无法打开该功能")
}

/**
 * Draws the feature's symbol through CustomFeatureIcon, 28dp square unless the caller passes
 * another modifier.
 */
@Composable
fun FeatureIcon(f: CampusFeature, modifier: Modifier = Modifier.size(28.dp)) {
    CustomFeatureIcon(f.symbol, null, modifier)
}

// Picks the largest font size (between minFontSize and maxFontSize) at which every text
// fits on a single line within availableWidth.
@Composable
private fun rememberCommonTitleStyle(
    texts: List<String>,
    availableWidth: Int,
    maxFontSize: TextUnit = 18.sp,
    minFontSize: TextUnit = 1.sp
): TextStyle {
    // The base style comes from LocalTextStyle, so the result keeps the surrounding font family
    // and weight; only size, line height and letter spacing are overridden.
    val baseStyle = LocalTextStyle.current
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    // Every input is a remember key, so the measuring reruns only when the texts, width, density,
    // style or size bounds change.
    return remember(texts, density, baseStyle, measurer, availableWidth, maxFontSize, minFontSize) {
        // Each text is measured on one unwrapped line with letter spacing forced to 0, matching
        // the returned style. It must leave at least one pixel of slack under availableWidth.
        fun fits(fontSize: Float): Boolean = texts.all { text ->
            measurer.measure(
                text = AnnotatedString(text),
                style = baseStyle.copy(
                    fontSize = fontSize.sp,
                    letterSpacing = 0.sp
                ),
                overflow = TextOverflow.Clip,
                softWrap = false,
                maxLines = 1
            ).size.width <= availableWidth - 1
        }

        // A width of 1px or less skips measuring and keeps the maximum size. Texts that already
        // fit at maxFontSize also return it without a search.
        val micro = if (availableWidth <= 1 || fits(maxFontSize.value)) {
            maxFontSize
        } else {
            val floor = minFontSize.value
            // If the texts don't fit even at the minimum, the minimum is still returned and any
            // overflow is left to the Text that uses the style.
            if (fits(floor)) {
                // Binary search between the fitting minimum and the non-fitting maximum.
                var low = floor
                var high = maxFontSize.value
                // Twelve halvings shrink the default 17sp gap to about 0.004sp. low always holds a
                // size known to fit and high one known not to, so low is the answer.
                repeat(12) {
                    val probe = (low + high) / 2f
                    if (fits(probe)) low = probe else high = probe
                }
                low.sp
            } else {
                minFontSize
            }
        }

        // Line height is 1.2 times the chosen size, e.g. 18sp gives 21.6sp.
        baseStyle.copy(
            fontSize = micro,
            lineHeight = (micro.value * 1.20f).sp,
            letterSpacing = 0.sp
        )
    }
}

@Composable
fun LifeScreen(repository: CampusRepository, open: (String) -> Unit, navigate: (String) -> Unit) {
    val preferences = repository.preferences
    val config = life(preferences)
    val features = config.visible()
    // Pinned ids come first, then features by usage, highest first; at most 6 are kept.
    val common = (preferences.pins + features.sortedByDescending { preferences.usage[it.id] ?: 0 }.map { it.id })
        .distinct().mapNotNull { id -> features.firstOrNull { it.id == id } }.take(6)
    val density = LocalDensity.current
    val view = LocalView.current
    val listState = rememberLazyListState()
    // 每一行的高度加上列表 14dp 的间距
    val rowHeight = with(density) { 70.dp.toPx() }
    // editing turns on the per-row pin and remove buttons and enables long-press dragging.
    var editing by remember { mutableStateOf(false) }
    // Keyed on preferences, so any saved change resets the working order to the freshly read
    // visible features. A drag edits only this local list until saveOrder writes it.
    var order by remember(preferences) { mutableStateOf(features.map { it.id }) }
    // Id of the row whose pin and remove buttons are showing, or null when none is.
    var pressed by remember { mutableStateOf<String?>(null) }
    // dragging is the id of the lifted row. dragOffset is that row's pixel distance from row 0's
    // top, kept between 0 and lastIndex times rowHeight.
    var dragging by remember { mutableStateOf<String?>(null) }
    var dragOffset by remember { mutableFloatStateOf(0f) }
    // Filled by onGloballyPositioned below; featureTopInWindow and the drag start need these
    // coordinates to convert positions into window space.
    var listCoordinates by remember { mutableStateOf<LayoutCoordinates?>(null) }
    var listBounds by remember { mutableStateOf<Rect?>(null) }
    // Also clears pressed, so no row keeps its buttons after the mode flips.
    val setEditing: (Boolean) -> Unit = {
        editing = it
        pressed = null
    }

    // 由第一个可见的功能行推算出第 0 行在窗口中的顶部位置
    fun featureTopInWindow(): Float? {
        // Returns null while the list is detached or no feature row is on screen, so no drag can
        // start then. Example: with rowHeight 200px, a first visible feature row at order index 3
        // with offset 50 gives listTop + 50 − 600, placing row 0 550px above the list top.
        val coordinates = listCoordinates?.takeIf { it.isAttached } ?: return null
        val item = listState.layoutInfo.visibleItemsInfo.firstOrNull { info ->
            (info.key as? String)?.startsWith("feature:") == true
        } ?: return null
        // The "feature:" key prefix given to the feature items is what identifies them; the
        // headings and common-tile rows use other keys.
        val index = order.indexOf((item.key as String).removePrefix("feature:"))
        if (index < 0) return null
        return coordinates.localToWindow(Offset.Zero).y + item.offset - index * rowHeight
    }

    // Clamps the new offset, then picks a target slot with hysteresis. Example with rowHeight 100
    // and current 2: an offset of 260 passes 255 and gives (2.6 + 0.45).toInt() = 3. Once at slot
    // 3, moving back needs an offset below 245, so small jitter can't swap the row back and forth.
    // Going up, 140 is below 145 and ceil(1.4 − 0.45) = 1.
    fun moveDrag(offset: Float) {
        val id = dragging ?: return
        val current = order.indexOf(id)
        if (current < 0) return
        dragOffset = offset.coerceIn(0f, order.lastIndex.coerceAtLeast(0) * rowHeight)
        val next = when {
            dragOffset > (current + 0.55f) * rowHeight -> (dragOffset / rowHeight + 0.45f).toInt()
            dragOffset < (current - 0.55f) * rowHeight -> ceil(dragOffset / rowHeight - 0.45f).toInt()
            else -> current
        }.coerceIn(0, order.lastIndex)
        if (next != current) {
            // 固定当前滚动位置，避免列表跟随被移动的项一起滚动
            listState.requestScrollToItem(listState.firstVisibleItemIndex, listState.firstVisibleItemScrollOffset)
            // Removes the dragged id and reinserts it at next, shifting the ids in between by one.
            // The row's key is unchanged, so LazyColumn moves the item instead of recreating it.
            order = order.toMutableList().apply { add(next, removeAt(current)) }
            view.performHapticFeedback(4)
        }
    }

    // Hides rather than deletes. The id is added to the saved hidden list without duplicates,
    // removeHintSeen is marked, and the id is dropped from pins in the same update so the common
    // tiles lose it too.
    fun remove(id: String) {
        repository.update { p ->
            val json = life(p).json
            json.put("hidden", JSONArray((life(p).hidden + id).distinct()))
            json.put("removeHintSeen", true)
            p.copy(lifeState = json.toString(), pins = p.pins - id)
        }
    }

    // Writes the dragged order back slot by slot. It walks the saved full order; at each position
    // whose id is in the on-screen order, it places the next on-screen id, and all other ids keep
    // their places. Example: saved [a, x, b, c] with on-screen [c, a, b] becomes [c, x, a, b].
    fun saveOrder() {
        changeLife(repository) { j ->
            val ids = LifeConfig(j).ordered().map { it.id }
            val sorted = order.iterator()
            j.put("order", JSONArray(ids.map { id ->
                if (id in order && sorted.hasNext()) sorted.next() else id
            }))
        }
    }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Each common title gets one third of the width inside the 10dp side padding, minus the
        // tile's 20dp inner padding on each side, floored at 1px. Example at density 3 and 1080px
        // wide: (1080 − 60) / 3 − 120 = 220px.
        val horizontalPadding = 10.dp
        val tilePadding = 20.dp
        // 常用功能每行三个，标题可用宽度扣除两侧边距与方块内边距
        val titleWidth = ((constraints.maxWidth - with(density) { horizontalPadding.roundToPx() } * 2) / 3 -
            with(density) { tilePadding.roundToPx() } * 2).coerceAtLeast(1)
        // All common titles share one style, so every tile uses the same font size: the largest at
        // which the widest title fits.
        val titleStyle = rememberCommonTitleStyle(common.map { it.title }, titleWidth)
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .onGloballyPositioned {
                    // Bounds and coordinates are refreshed on each layout pass, so touch mapping
                    // always uses the list's current window position.
                    listBounds = it.boundsInWindow()
                    listCoordinates = it
                }
                .pointerInput(pressed) {
                    // Keyed on pressed, so the handler restarts when a row opens its buttons;
                    // while nothing is pressed it installs nothing.
                    if (pressed == null) return@pointerInput
                    awaitEachGesture {
                        // requireUnconsumed = false lets this handler see touches that the rows'
                        // own clickable already consumed. Any tap in the list therefore closes the
                        // buttons once the finger lifts or the gesture is cancelled.
                        awaitFirstDown(requireUnconsumed = false)
                        waitForUpOrCancellation()
                        pressed = null
                    }
                }
                .pointerInput(editing, rowHeight) {
                    // Restarted whenever editing or rowHeight changes; outside editing no drag
                    // detection runs at all.
                    if (!editing) return@pointerInput
                    // Drag deltas accumulate into dragOffset through moveDrag. On release the
                    // order is saved only if a drag actually started. A cancel drops the drag
                    // without saving, and any swaps stay in the local order until the next save or
                    // preferences change.
                    detectDragGesturesAfterLongPress(
                        onDragStart = start@{ position ->
                            val top = featureTopInWindow() ?: return@start
                            val coordinates = listCoordinates ?: return@start
                            // Converts the touch to window space and measures it from row 0's top.
                            // Touches above row 0, such as the headings and common tiles, give a
                            // negative y and are ignored.
                            val y = coordinates.localToWindow(position).y - top
                            if (y < 0f) return@start
                            // Truncation picks the slot: with rowHeight 200, y = 450 maps to row
                            // 2.
                            val index = (y / rowHeight).toInt()
                            // A touch below the last row maps past the end; getOrNull then returns
                            // null and no drag starts.
                            dragging = order.getOrNull(index) ?: return@start
                            // Starting at the row's own slot keeps its translation at zero, so the
                            // row doesn't jump when lifted.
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
            // These item keys stay distinct from the "feature:" keys that the drag code searches
            // for.
            item("life-heading") {
                Text(
                    stringResource(R.string.feature_manage),
                    Modifier.padding(horizontal = 20.dp),
                    style = MaterialTheme.typography.titleLarge
                )
            }
            // Chunks of three make the tile rows, so six common features give two rows, keyed by
            // row index.
            itemsIndexed(common.chunked(3), key = { index, _ -> "common:$index" }) { _, row ->
                Row(Modifier.fillMaxWidth().padding(horizontal = horizontalPadding)) {
                    row.forEach { feature ->
                        Box(
                            Modifier
                                .weight(1f)
                                .clickable { open(feature.id) }
                                .padding(horizontal = tilePadding, vertical = 8.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(feature.title, style = titleStyle, maxLines = 1)
                        }
                    }
                    // Pads a short last row with weighted spacers so its tiles keep one-third
                    // width; a row of two tiles gets one spacer.
                    repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
            item("all-heading") {
                Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp), horizontalArrangement = Arrangement.End) {
                    // Turning edit mode off saves the working order first, so drags are persisted;
                    // pressed is cleared either way.
                    IconButton({
                        if (editing) saveOrder()
                        editing = !editing
                        pressed = null
                    }) {
                        Icon(if (editing) Icons.Outlined.Done else Icons.Outlined.Edit, null)
                    }
                }
            }
            // Rows follow the local order; mapNotNull skips any id with no matching visible
            // feature.
            itemsIndexed(
                order.mapNotNull { id -> features.firstOrNull { it.id == id } },
                key = { _, feature -> "feature:${feature.id}" }
            ) { index, feature ->
                val moving = feature.id == dragging
                // translationY is set inside graphicsLayer, so a changing dragOffset redraws the
                // layer without relaying out the row. The value is the offset from the row's own
                // slot: row 3 with dragOffset 330 and rowHeight 100 is drawn 30px lower.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .graphicsLayer { if (moving) translationY = dragOffset - index * rowHeight }
                        .clickable { if (editing) pressed = feature.id else open(feature.id) }
                        .padding(horizontal = 20.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(feature.title, Modifier.weight(1f))
                    // The pin and remove controls show only for the pressed row, and each clears
                    // pressed before acting. The pin label reads pins from the current
                    // preferences.
                    if (pressed == feature.id) {
                        TextButton({
                            pressed = null
                            repository.pin(feature.id)
                        }) { Text(if (feature.id in preferences.pins) "取消固定" else "固定") }
                        IconButton({
                            pressed = null
                            remove(feature.id)
                        }) { Icon(Icons.Outlined.Delete, null) }
                    }
                }
            }
            // The footer button only turns editing on; turning it off goes through the header
            // toggle, which saves the order.
            item("life-footer") {
                TextButton({ setEditing(true) }, Modifier.fillMaxWidth().padding(bottom = 18.dp)) {
                    Icon(Icons.Outlined.Edit, null)
                }
            }
            // Gets navigate so its button can open the display settings.
            item("sort-hint") { SortHintItem(navigate) }
        }
    }
}

// Pieces of the life screen list: the header row with the sort toggle, the sort hint with its
// outlined button, the remove confirmation buttons, and the small state helpers they read.
// Helpers used here and declared elsewhere in this file:
// fun isOrdering(state: MutableState<Boolean>): Boolean
// fun setOrdering(state: MutableState<Boolean>, z: Boolean)
// fun removeFeature(repository: CampusRepository, s: String)
// fun saveOrder(repository: CampusRepository, state: MutableState<List<String>>)
// fun setRemoveTarget(state: MutableState<String?>, s: String?)
// fun setRenameTarget(state: MutableState<String?>, s: String?)
@Composable
internal fun LazyItemScope.FeatureHeaderItem(
    repository: CampusRepository,
    ordering: MutableState<Boolean>,
    order: MutableState<List<String>>,
    renameTarget: MutableState<String?>,
) {
    Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
        Text("全部功能")
        TextButton({
            // Leaving sort mode persists the new order
            if (isOrdering(ordering)) saveOrder(repository, order)
            // The rename target is cleared on every toggle, and the label below picks up the new
            // flag on recomposition.
            setOrdering(ordering, !isOrdering(ordering))
            setRenameTarget(renameTarget, null)
        }) {
            Text(if (isOrdering(ordering)) "完成" else "排序")
        }
    }
}

/**
 * Produces the same "feature:<id>" key format as the life screen rows, which featureTopInWindow
 * relies on to find feature items.
 */
internal fun itemKey(index: Int, f: CampusFeature): Any = "feature:${f.id}"

internal fun MutableState<Boolean>.isExpanded(): Boolean = value

internal fun MutableState<Boolean>.setExpanded(value: Boolean) {
    this.value = value
}

internal fun MutableFloatState.currentOffset(): Float = floatValue

internal fun MutableState<Boolean>.isSortEnabled(): Boolean = value

internal fun MutableState<Boolean>.setSortEnabled(value: Boolean) {
    this.value = value
}

/**
 * The hint says at most three items can be pinned by hand and the rest follow usage frequency. The
 * button navigates to "features", and the 130dp spacer leaves empty room below the last list item.
 */
@Composable
internal fun LazyItemScope.SortHintItem(onOpenDisplayFeatures: (String) -> Unit) {
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("最多手动固定3项，其余按使用频率排列。", style = MaterialTheme.typography.bodySmall)
        OutlinedButton({ onOpenDisplayFeatures("features") }) {
            Icon(Icons.Rounded.GridView, null)
            Text("管理展示")
        }
        Spacer(Modifier.height(130.dp))
    }
}

internal fun MutableState<String?>.clearRemoveTarget() {
    setRemoveTarget(this, null)
}

/**
 * Hides and unpins the id through removeFeature, then clears the remove target, which closes the
 * prompt that shows it.
 */
@Composable
internal fun RemoveFeatureButton(
    repository: CampusRepository,
    removedName: String,
    state: MutableState<String?>,
) {
    TextButton({ removeFeature(repository, removedName); setRemoveTarget(state, null) }) {
        Text("移除")
    }
}

/**
 * Only clears the target; nothing is saved.
 */
@Composable
internal fun CancelRemoveButton(state: MutableState<String?>) {
    TextButton({ setRemoveTarget(state, null) }) {
        Text("取消")
    }
}

// Feature list grouped into custom and built-in sections, plus the AppLink dialogs.
@Composable
fun FeatureManager(repo: CampusRepository, navigate: (String) -> Unit) {
    // config is read once per composition; the import, copy and delete paths re-read preferences
    // when they act.
    val config = life(repo.preferences)
    val context = LocalContext.current
    val view = LocalView.current
    // Three dialogs hang off this state. showDialog opens the JSON input, pending holds parsed
    // features awaiting the risk warning, and message holds the id of a custom feature awaiting
    // delete confirmation. The state holders themselves go to helper composables so those can
    // close the dialogs.
    val showDialogState = remember { mutableStateOf(false) }
    var showDialog by showDialogState
    val inputState = remember { mutableStateOf("") }
    val pendingState = remember { mutableStateOf<List<CampusFeature>?>(null) }
    var pending by pendingState
    val messageState = remember { mutableStateOf<String?>(null) }
    var message by messageState
    val scroll = rememberScrollState()
    Column(Modifier.fillMaxSize().verticalScroll(scroll), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Title("功能管理", actions = { featureEditorButton(config, navigate) })
        // The import and manual-sort buttons exist only while custom AppLinks are enabled.
        // IntrinsicSize.Min with fillMaxHeight gives both buttons the taller one's height when a
        // label wraps to two lines.
        if (config.enabled) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min)
            ) {
                OutlinedButton({ showDialog = true }, Modifier.weight(1f).fillMaxHeight()) { outlinedButtonLabel() }
                FilledTonalButton({ navigate("") }, Modifier.weight(1f).fillMaxHeight()) { filledTonalButtonLabel() }
            }
        }
        // The "custom:" id prefix splits the available features into two groups. The custom group
        // is omitted entirely when the feature is disabled, so a divider appears only before a
        // second group.
        buildList {
            if (config.enabled) add("自定义 AppLink" to config.available().filter { it.id.startsWith("custom:") })
            add("内置功能" to config.available().filterNot { it.id.startsWith("custom:") })
        }.forEachIndexed { index, (groupTitle, features) ->
            if (index > 0) HorizontalDivider(Modifier.padding(vertical = 6.dp), color = MaterialTheme.colorScheme.onSurface.copy(.12f))
            // The header appends the group's count in full-width parentheses, e.g. （3）.
            Text("$groupTitle（${features.size}）", style = MaterialTheme.typography.titleMedium)
            if (groupTitle == "自定义 AppLink") Text("长按选项即可复制可分享的 JSON。", style = MaterialTheme.typography.bodySmall)
            if (features.isEmpty()) SettingsFrame { Text("暂无功能") }
            features.forEach { feature ->
                key(feature.id) {
                    // Only custom rows get the long-press gesture that copies the feature.
                    val customRow = feature.id.startsWith("custom:")
                    // A long press gives haptic feedback and copies the share JSON. The semantics
                    // action offers the same copy to accessibility services.
                    Box(
                        Modifier.fillMaxWidth().then(
                            if (customRow)
                                Modifier
                                    .pointerInput(feature.id) {
                                        detectTapGestures(onLongPress = {
                                            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                                            copyFeature(repo, context, feature)
                                        })
                                    }
                                    .semantics { copyOnLongClick(feature, repo, context) }
                            else Modifier
                        )
                    ) {
                        // featureRowContent reports a feature id through this callback; setting
                        // message opens the delete dialog.
                        SettingsFrame { featureRowContent(customRow, feature, repo, config, navigate, context) { message = it } }
                    }
                }
            }
        }
    }
    // Cancelling or dismissing only closes the input dialog; the typed text stays in inputState
    // for the next opening.
    if (showDialog) CampusAlertDialog(
        { showDialog = false },
        { Text("自定义 AppLink") },
        { FeatureUrlField(inputState) },
        { ImportButton(config, repo, inputState, pendingState, showDialogState) },
        { TextButton({ showDialog = false }) { Text("取消") } }
    )
    // The risk dialog lists what will be imported; dismissing it drops the pending list without
    // saving.
    pending?.let { features ->
        CampusAlertDialog(
            { pending = null },
            { Text("外部 AppLink 风险提示") },
            { FeatureListText(features) },
            { ImportAcceptButton(repo, features, pendingState, showDialogState) },
            { FeatureManagerRow(repo, features, pendingState, showDialogState) }
        )
    }
    // The dialog text is the feature's current title, or the raw id if the feature is already
    // gone.
    message?.let { text ->
        CampusAlertDialog(
            { message = null },
            { Text("删除自建功能") },
            { Text(life(repo.preferences).custom.firstOrNull { it.id == text }?.title ?: text) },
            { FeatureManagerRemoveButton(repo, text, messageState) },
            { FeatureManagerClearButton(messageState) }
        )
    }
}

@Composable
private fun outlinedButtonLabel() {
    Text("自定义 AppLink", textAlign = TextAlign.Center, maxLines = 2)
}

@Composable
private fun filledTonalButtonLabel() {
    Text("手动排序", textAlign = TextAlign.Center, maxLines = 2)
}

private fun readFlag(state: MutableState<Boolean>) = state.value
private inline fun writeFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private inline fun readText(state: MutableState<String>) = state.value
private inline fun readFeatures(state: MutableState<List<CampusFeature>>) = state.value
private inline fun readQuery(state: MutableState<String>) = state.value

/**
 * Re-reads the saved feature by id, so the copy reflects the latest edits rather than the row's
 * snapshot. It refuses when custom AppLinks are disabled or the feature was deleted. The payload
 * matches what ImportButton accepts: format "lightxg-applinks", version 1, and one item with its
 * id removed so an import mints a new one. toString(2) indents with two spaces.
 */
private fun copyFeature(repository: CampusRepository, context: android.content.Context, feature: CampusFeature) {
    val config = life(repository.preferences)
    if (!config.enabled) { repository.tell("自建 AppLink 功能已关闭"); return }
    val latest = config.custom.firstOrNull { it.id == feature.id } ?: run { repository.tell("功能已删除"); return }
    val payload = JSONObject()
        .put("format", "lightxg-applinks")
        .put("version", 1)
        .put("items", JSONArray().put(featureJson(latest).apply { remove("id") }))
        .toString(2)
    // A missing clipboard service or a failing setPrimaryClip lands in onFailure and shows the
    // retry message.
    runCatching { context.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("LightXG AppLink", payload)) }
        .onSuccess { repository.tell("已复制分享 JSON") }
        .onFailure { repository.tell("复制失败，请稍后重试") }
}

// Merges imported features into the custom list, skipping duplicates by package and link.
private fun accept(repository: CampusRepository, features: MutableState<List<CampusFeature>?>, showImport: MutableState<Boolean>, incoming: List<CampusFeature>) {
    // Two features count as the same when package name and link both match, with a null link equal
    // to another null. Example: existing (p, null) and incoming (p, null), (q, u), (q, u) add only
    // (q, u), reported as 1. The pending list and the input dialog flag are cleared as soon as the
    // update is requested.
    changeLife(repository) { life ->
        val current = LifeConfig(life).custom
        val existing = current.mapTo(HashSet()) { it.packageName to it.link }
        val imported = incoming
            .distinctBy { it.packageName to it.link }
            .filterNot { existing.contains(it.packageName to it.link) }
        life.put("custom", JSONArray((current + imported).map(::featureJson)))
        repository.tell("已添加${imported.size}项，重复项已跳过")
    }
    features.value = null
    writeFlag(showImport, false)
}

/**
 * The add button appears only while custom AppLinks are enabled, and opens the editor with no
 * feature id.
 */
@Composable private fun featureEditorButton(config: LifeConfig, onOpen: (String) -> Unit) { if (config.enabled) IconButton(onClick = { onOpen("feature-editor") }) { Icon(Icons.Rounded.Add, "新建 AppLink") } }

private fun openImport(state: MutableState<Boolean>) = writeFlag(state, true)

private fun openEditor(onOpen: (String) -> Unit) = onOpen("feature-editor")

/**
 * Returns true to report the accessibility long-click as handled.
 */
private fun SemanticsPropertyReceiver.copyOnLongClick(feature: CampusFeature, repository: CampusRepository, context: Context) =
    onLongClick("复制分享 JSON") { copyFeature(repository, context, feature); true }

/**
 * The first row's button toggles whether the feature is hidden. With showEditor, custom rows also
 * get edit, share and delete: edit opens "feature-editor:<id>", while delete only flips expanded,
 * which featureRowContent turns into a confirmation request.
 */
@Composable private fun ColumnScope.FeatureRow(showEditor: Boolean, feature: CampusFeature, repository: CampusRepository, config: LifeConfig, onOpen: (String) -> Unit, context: android.content.Context, expanded: MutableState<Boolean>) {
    Row(verticalAlignment = Alignment.CenterVertically) { FeatureIcon(feature); Spacer(Modifier.width(10.dp)); Text(feature.title, Modifier.weight(1f)); TextButton(onClick = { toggleFeatureHidden(repository, feature) }) { hiddenToggleLabel(config, feature) } }
    if (showEditor) Row(verticalAlignment = Alignment.Top) {
        TextButton({ openFeatureEditor(onOpen, feature) }) { Text("编辑") }
        TextButton({ copyFeatureAction(feature, repository, context) }) { Text("分享") }
        TextButton({ toggleEditorFlag(feature, expanded) }) { Text("删除") }
    }
}

/**
 * Rewrites the whole hidden array from the saved state, removing the id if present and adding
 * it otherwise; hidden ["a","b"] toggled on "a" becomes ["b"].
 */
private fun toggleFeatureHidden(repository: CampusRepository, feature: CampusFeature) { changeLife(repository){data->val hidden=LifeConfig(data).hidden; data.put("hidden",JSONArray(if(hidden.contains(feature.id))hidden-feature.id else hidden+feature.id))} }

/**
 * The label names the action: a hidden feature offers adding it, and a shown one reads as added
 * with the option to hide.
 */
@Composable
private fun RowScope.hiddenToggleLabel(config: LifeConfig, feature: CampusFeature) =
    Text(if (config.hidden.contains(feature.id)) "添加" else "已添加 · 隐藏")

private fun openFeatureEditor(onOpenPage: (String) -> Unit, feature: CampusFeature) = onOpenPage("feature-editor:${feature.id}")

private fun copyFeatureAction(feature: CampusFeature, repository: CampusRepository, context: Context) = copyFeature(repository, context, feature)

private fun selectFeature(feature: CampusFeature, selectedId: MutableState<String>) = setSelectedId(selectedId, feature.id)

private fun closeImportDialog(warningOpen: MutableState<Boolean>) = setFlag(warningOpen,false)

// Input longer than 64 KiB is ignored
@Composable private fun FeatureUrlField(text: MutableState<String>) { OutlinedTextField(value=readText(text),onValueChange={if(it.length<=64*1024)setText(text,it)},label={Text("JSON")}) }

// Without the dismissed warning flag the parsed list is held back for confirmation
@Composable private fun ImportButton(config: LifeConfig, repository: CampusRepository, text: MutableState<String>, features: MutableState<List<CampusFeature>?>, warningOpen: MutableState<Boolean>) { TextButton(onClick={ val parsed=runCatching{ val root=JSONObject(readText(text)); require(root.getString("format")=="lightxg-applinks" && root.getInt("version")==1); val items=root.getJSONArray("items"); require(items.length() in 1..100); (0 until items.length()).map{ val j=items.getJSONObject(it); validatedFeature(null,j.getString("name"),j.getString("package"),j.optString("url"),j.optString("icon","Star")) } }; parsed.onSuccess{ if(config.json.optBoolean("importWarningDismissed")) accept(repository,features,warningOpen,it) else {setFeatureList(features,it);setFlag(warningOpen,false)} }; if(parsed.exceptionOrNull()!=null) repository.tell("格式或字段不正确，未导入任何功能") }){Text("导入")} }

@Composable private fun DismissButton(warningOpen: MutableState<Boolean>) { TextButton(onClick={setFlag(warningOpen,false)}){Text("取消")} }

private fun clearFeatureList(features: MutableState<List<CampusFeature>?>) = setFeatureList(features,null)

/**
 * Shows a warning sentence, then each item's title, package and link, with a fallback line for
 * items that only open the app.
 */
@Composable private fun FeatureListText(items: List<CampusFeature>) { Text("外部链接可能打开敏感业务页面，请确认来源与目标应用。导入不会自动执行链接。\n"+items.joinToString("\n"){ "${it.title}\n${it.packageName}\n${it.link ?: "仅打开App"}" })}

/**
 * Confirms this import without setting importWarningDismissed, so the next import shows the
 * warning again.
 */
@Composable private fun ImportAcceptButton(repository: CampusRepository, items: List<CampusFeature>, features: MutableState<List<CampusFeature>?>, warningOpen: MutableState<Boolean>) { TextButton(onClick={accept(repository,features,warningOpen,items)}){Text("确认导入")} }

/**
 * Cancel drops the pending list. The trusted-source button first stores importWarningDismissed, so
 * later imports skip the warning, then merges the features like the plain confirm button; the two
 * changeLife calls are separate updates.
 */
@Composable
private fun FeatureManagerRow(
    repository: CampusRepository,
    features: List<CampusFeature>,
    pending: MutableState<List<CampusFeature>?>,
    busy: MutableState<Boolean>
) {
    Row {
        TextButton(
        onClick = ({ setFeatures(pending, null) }
        )) { Text("取消") }
TextButton(
                    onClick = {
                        changeLife(repository) {
                            it.put("importWarningDismissed", true)
                        }
                        accept(repository, pending, busy, features)
                    }
            ) {
                Text("我确认【来源可信】")
            }}
}

/**
 * Deletes a custom feature from everything that references it: the custom list, the saved order,
 * the hidden list and pins, all in one update. Gesture actions bound to the id fall back to fixed
 * ids: single to "attendance", double to "study" and long to "ai". Clearing message afterwards
 * closes the confirmation dialog.
 */
@Composable
private fun FeatureManagerRemoveButton(
    repository: CampusRepository,
    id: String,
    message: MutableState<String?>
) {
    TextButton(onClick = {
        repository.update { p ->
            val json = life(p).json
            val custom = life(p).custom.filter { it.id != id }
            json.put("custom", JSONArray(custom.map { featureJson(it) }))
            // A missing order array reads as empty through strings(), so this writes an empty
            // array instead of failing.
            json.put("order", JSONArray(json.optJSONArray("order").strings() - id))
            json.put("hidden", JSONArray(life(p).hidden - id))
            p.copy(
                lifeState = json.toString(),
                pins = p.pins - id,
                singleAction = if (p.singleAction == id) "attendance" else p.singleAction,
                doubleAction = if (p.doubleAction == id) "study" else p.doubleAction,
                longAction = if (p.longAction == id) "ai" else p.longAction
            )
        }
        clearString(message)
    }) { Text("删除自建") }
}

/**
 * Closes the dialog without deleting anything.
 */
@Composable
private fun FeatureManagerClearButton(message: MutableState<String?>) {
    TextButton(onClick = { clearString(message) }) { Text("清除") }
}

/**
 * Serializes a feature in the share format. A null link becomes an empty url, which
 * validatedFeature turns back into null. The id is included, and copyFeature strips it before
 * sharing.
 */
fun featureJson(f: CampusFeature): JSONObject =
    JSONObject().put("id", f.id).put("name", f.title).put("package", f.packageName).put("url", f.link.orEmpty()).put("icon", f.symbol)

/**
 * Any broken rule throws IllegalArgumentException from require; ImportButton's runCatching turns
 * that into one error for the whole batch, so nothing is partly imported. A null id mints
 * "custom:" plus a random UUID, while a given id is kept.
 */
fun validatedFeature(id: String?, name: String, pkg: String, url: String, icon: String): CampusFeature {
    // The trimmed name must be 1 to 40 characters, and the stored title is the trimmed form.
    require(name.trim().length in 1..40)
    // The package needs at least two dot-separated segments, each starting with a letter:
    // "com.example" passes, while "example" or "com.1x" fails. Urls are capped at 8192 characters.
    require(pkg.matches(Regex("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+")) && url.length <= 8192)
    // A link needs a scheme that can't run code or read local data, and must hold no control characters.
    if (url.isNotBlank()) require(Uri.parse(url.trim()).scheme?.lowercase() !in listOf(null, "javascript", "data", "file", "content", "intent") && url.none(Char::isISOControl))
    // Unknown icon names fall back to "Star" and the category is fixed. A blank url is stored as
    // null, so launchCustom opens the app's launch entry.
    return CampusFeature(id ?: "custom:${UUID.randomUUID()}", name.trim(), if (icon in customFeatureSymbols) icon else "Star", "自建功能", pkg, url.trim().ifBlank { null })
}

private fun setStrings(state: MutableState<List<String>>, value: List<String>) { state.value = value }
private fun setText(state: MutableState<String>, value: String) { state.value = value }
private fun setString(state: MutableState<String?>, value: String?) { state.value = value }
private fun clearString(state: MutableState<String?>) { setString(state, null) }
private fun setFeatures(state: MutableState<List<CampusFeature>?>, value: List<CampusFeature>?) { state.value = value }
private fun setFloat(state: MutableFloatState, value: Float) { state.floatValue = value }
private fun readFloat(state: androidx.compose.runtime.State<Float>): Float = state.value

private fun setLayoutCoordinates(state: MutableState<LayoutCoordinates?>, value: LayoutCoordinates) { state.value = value }
private fun setBounds(state: MutableState<Rect>, value: Rect) { state.value = value }

private fun readFloatAlt(state: androidx.compose.runtime.State<Float>): Float = state.value
private fun readBoolean(state: androidx.compose.runtime.State<Boolean>): Boolean = state.value

private fun setFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setSelectedId(state: MutableState<String>, value: String) { state.value = value }
private fun setFeatureList(state: MutableState<List<CampusFeature>?>, value: List<CampusFeature>?) { state.value = value }
private fun toggleEditorFlag(feature: CampusFeature, expanded: MutableState<Boolean>) { expanded.value = !expanded.value }
internal fun isOrdering(state: MutableState<Boolean>): Boolean = state.value
internal fun setOrdering(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setRemoveTarget(state: MutableState<String?>, value: String?) { state.value = value }
internal fun setRenameTarget(state: MutableState<String?>, value: String?) { state.value = value }

// A custom row's delete button reports the feature id, which opens the delete confirmation.
@Composable
private fun ColumnScope.featureRowContent(customRow: Boolean, feature: CampusFeature, repository: CampusRepository, config: LifeConfig, onOpen: (String) -> Unit, context: Context, onMessage: (String) -> Unit) {
    // Keyed on feature.id, so the flag starts fresh if the slot is reused for a different feature.
    val expanded = remember(feature.id) { mutableStateOf(false) }
    FeatureRow(customRow, feature, repository, config, onOpen, context, expanded)
    // When the delete button sets expanded, this effect resets it and reports the id once. The
    // reset lets a second press work, since the key changes from false back to true.
    LaunchedEffect(expanded.value) { if (expanded.value) { expanded.value = false; onMessage(feature.id) } }
}

// Hides the feature on the life page and unpins it, like the life page's own remove action.
internal fun removeFeature(repository: CampusRepository, id: String) {
    repository.update { p ->
        val json = life(p).json
        json.put("hidden", JSONArray((life(p).hidden + id).distinct()))
        json.put("removeHintSeen", true)
        p.copy(lifeState = json.toString(), pins = p.pins - id)
    }
}

// Writes the given visible order back into the saved order, keeping the slots of other ids.
internal fun saveOrder(repository: CampusRepository, order: MutableState<List<String>>) {
    // Captures the list before the update runs, so later changes to the state don't alter what is
    // written. Example: saved [a, x, b] with visible [b, a] becomes [b, x, a].
    val visible = order.value
    changeLife(repository) { j ->
        val sorted = visible.iterator()
        j.put("order", JSONArray(LifeConfig(j).ordered().map { it.id }.map { id -> if (id in visible && sorted.hasNext()) sorted.next() else id }))
    }
}

// Window top of feature row 0, worked out from the first visible feature row; null while the list is detached.
internal fun LazyListState.featureTopInWindow(pitch: Float, listCoordinates: MutableState<LayoutCoordinates?>, order: MutableState<List<String>>): Float? {
    // pitch must equal the real spacing between feature rows; any error shifts the computed top by
    // that error times the row index.
    val coordinates = listCoordinates.value?.takeIf { it.isAttached } ?: return null
    val item = layoutInfo.visibleItemsInfo.firstOrNull { info -> (info.key as? String)?.startsWith("feature:") == true } ?: return null
    val index = order.value.indexOf((item.key as String).removePrefix("feature:"))
    if (index < 0) return null
    return coordinates.localToWindow(Offset.Zero).y + item.offset - index * pitch
}

// Moves the dragged row to offset, swapping it past a neighbour once it is more than half a row
// beyond its slot.
internal fun LazyListState.moveDrag(pitch: Float, view: View, draggingId: MutableState<String?>, order: MutableState<List<String>>, dragY: MutableFloatState, offset: Float) {
    // Clamping keeps the row between the first and last slot: with 5 ids and pitch 100, the offset
    // stays within 0 to 400. The swap thresholds are the same 0.55 and 0.45 fractions used on the
    // life screen.
    val id = draggingId.value ?: return
    val current = order.value.indexOf(id)
    if (current < 0) return
    dragY.floatValue = offset.coerceIn(0f, order.value.lastIndex.coerceAtLeast(0) * pitch)
    val next = when {
        dragY.floatValue > (current + 0.55f) * pitch -> (dragY.floatValue / pitch + 0.45f).toInt()
        dragY.floatValue < (current - 0.55f) * pitch -> ceil(dragY.floatValue / pitch - 0.45f).toInt()
        else -> current
    }.coerceIn(0, order.value.lastIndex)
    if (next != current) {
        // Fixing the first visible item and its offset before reordering stops LazyColumn from
        // scrolling to follow the moved key.
        requestScrollToItem(firstVisibleItemIndex, firstVisibleItemScrollOffset)
        order.value = order.value.toMutableList().apply { add(next, removeAt(current)) }
        view.performHapticFeedback(4)
    }
}
