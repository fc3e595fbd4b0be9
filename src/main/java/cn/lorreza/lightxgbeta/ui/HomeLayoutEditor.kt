/*
 * Shows the home modules as an editable two-column grid in which a long press lifts a card, a
 * floating copy follows the pointer, and release reorders the list through onChange. Rows come
 * from homeModuleRows, and a full-width "slot:N" item sits between rows, where N counts the
 * modules before it. Dropping on a slot inserts at that position, while dropping on a narrow card
 * takes that card's index. The drag MutableState is shared by the gesture handler, the highlight
 * computed by dropKey, the auto-scroll loop and the overlay, and moveTo performs every reorder.
 */
package cn.lorreza.lightxgbeta.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

import cn.lorreza.lightxgbeta.domain.HomeModule
import cn.lorreza.lightxgbeta.domain.homeModuleRows

import kotlinx.coroutines.delay

import kotlin.math.roundToInt

/**
 * modules is the whole ordered list. When enabled is false, a progress bar is shown and dragging,
 * hiding, adding and the accessibility move actions are all switched off.
 */
@Composable
fun HomeLayoutEditor(
  modules: List<HomeModule>,
  enabled: Boolean,
  onChange: (List<HomeModule>) -> Unit,
) {
  val gridState = rememberLazyGridState()
  val density = LocalDensity.current
  // rememberUpdatedState lets the pointerInput coroutine, which is keyed only on enabled and
  // density, read the current list and callback rather than the ones captured when it started.
  val latestModules by rememberUpdatedState(modules)
  val latestOnChange by rememberUpdatedState(onChange)
  // Holds the card being dragged, or null when nothing is lifted; each point update recomposes the
  // grid and the overlay.
  val drag = remember { mutableStateOf<HomeDrag?>(null) }
  val rows = remember(modules) { homeModuleRows(modules) }

  // Auto-scroll while the dragged card is held near the top or bottom edge.
  LaunchedEffect(drag.value?.module) {
    // Uses a 48dp edge band, which is 96px at density 2.
    val threshold = with(density) { 48.dp.toPx() }
    while (true) {
      // The effect is keyed on the dragged module, so it restarts only when a new card is lifted,
      // and the loop ends once drag is cleared.
      val item = drag.value ?: break
      val viewport = gridState.layoutInfo.viewportSize.height
      // The point is in grid coordinates, so this scrolls 8px about every 16ms, roughly 500px per
      // second, toward the edge being held.
      if (item.point.y < threshold) gridState.scrollBy(-8f)
      else if (item.point.y > viewport - threshold) gridState.scrollBy(8f)
      delay(16)
    }
  }

  Column(
    modifier = Modifier.fillMaxSize(),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    Title("编辑元素", "长按三横线拖动，退出时自动应用。整行卡片请拖到横向空槽。")
    if (!enabled) {
      LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }
    Box(
      modifier = Modifier.weight(1f).fillMaxWidth().clipToBounds(),
      contentAlignment = Alignment.TopStart,
    ) {
      // Recomputed on every recomposition caused by pointer movement, so the slot or card
      // highlight follows the pointer.
      val dropKey = drag.value?.module?.let { dropKey(gridState, latestModules, drag.value!!) }

      LazyVerticalGrid(
        columns = GridCells.Fixed(2),
        state = gridState,
        modifier = Modifier
          .fillMaxSize()
          .pointerInput(enabled, density) {
            if (!enabled) return@pointerInput
            // A long press picks up the card under the pointer; releasing drops it on the slot or card below.
            detectDragGesturesAfterLongPress(
              onDragStart = { start ->
                val info = gridState.layoutInfo.visibleItemsInfo.firstOrNull {
                  // Half-open bounds make a shared edge belong to exactly one item.
                  start.x >= it.offset.x && start.x < it.offset.x + it.size.width &&
                    start.y >= it.offset.y && start.y < it.offset.y + it.size.height
                }
                val module = latestModules.firstOrNull { it.name == info?.key }
                if (info != null && module != null) {
                  drag.value = HomeDrag(
                    module = module,
                    point = start,
                    grab = start - Offset(info.offset.x.toFloat(), info.offset.y.toFloat()),
                    width = info.size.width,
                    height = info.size.height,
                  )
                }
              },
              onDrag = { change, amount ->
                drag.value?.let { current ->
                  change.consume()
                  drag.value = current.copy(point = current.point + amount)
                }
              },
              onDragEnd = {
                drag.value?.let { current ->
                  val target = dropKey(gridState, latestModules, current)
                  if (target != null) {
                    val from = latestModules.indexOf(current.module)
                    val to = if (target.startsWith("slot:")) {
                      // The dragged card is removed before insertion, so later indices shift down
                      // by one. With [A,B,C,D], dragging A (from 0) to slot:3 gives 2; [B,C,D]
                      // then becomes [B,C,A,D], which puts A just before D, where the slot was
                      // drawn.
                      target.removePrefix("slot:").toInt().let { if (from < it) it - 1 else it }
                    } else {
                      // The dragged card takes the target's former index. In [A,B,C], A onto C
                      // gives [B,C,A], and C onto A gives [C,A,B].
                      latestModules.indexOfFirst { it.name == target }
                    }
                    moveTo(latestModules, latestOnChange, current.module, to)
                  }
                }
                drag.value = null
              },
              onDragCancel = { drag.value = null },
            )
          },
        contentPadding = PaddingValues(bottom = 24.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
      ) {
        // Slot 0 sits above the first row, and later slots are numbered by the running module
        // count.
        slotItem(drag, dropKey, 0)
        var index = 0
        rows.forEach { row ->
          row.forEach { module ->
            item(
              key = module.name,
              span = { GridItemSpan(if (module.wide) maxLineSpan else 1) },
            ) {
              // A wide card spans both columns with at least 100dp of height, and a narrow card is
              // square. The lifted card fades to 0.25 alpha, and the current drop target takes the
              // primary container colour.
              ContentSurface(
                modifier = (if (module.wide) Modifier.fillMaxWidth().heightIn(min = 100.dp) else Modifier.aspectRatio(1f))
                  .animateItem()
                  .alpha(if (drag.value?.module == module) 0.25f else 1f),
                color = if (dropKey == module.name) MaterialTheme.colorScheme.primaryContainer
                else MaterialTheme.colorScheme.surface,
              ) {
                Column(
                  modifier = Modifier.fillMaxWidth().padding(6.dp),
                  horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                  Box(
                    modifier = Modifier
                      .size(44.dp)
                      .semantics(mergeDescendants = false) {
                        contentDescription = "拖动排序 ${module.title}"
                        // The position is read from the composed list. Forward is offered only
                        // when the position is above 0 and backward only when it is below the last
                        // index.
                        val index = modules.indexOf(module)
                        if (enabled) {
                          customActions = buildList {
                            if (index > 0) add(CustomAccessibilityAction("向前移动") {
                              moveTo(latestModules, latestOnChange, module, index - 1)
                              true
                            })
                            if (index < modules.lastIndex) add(CustomAccessibilityAction("向后移动") {
                              moveTo(latestModules, latestOnChange, module, index + 1)
                              true
                            })
                          }
                        }
                      },
                    contentAlignment = Alignment.Center,
                  ) {
                    Text("≡", style = MaterialTheme.typography.titleLarge)
                  }
                  Text(module.title, style = MaterialTheme.typography.titleSmall)
                  TextButton(
                    onClick = { onChange(modules - module) },
                    enabled = enabled && drag.value == null,
                  ) { Text("隐藏") }
                }
              }
            }
          }
          // Fills the empty second column beside a lone narrow card. Its key carries the running
          // index so that each spacer stays distinct, and dropKey never accepts it.
          if (row.size == 1 && !row.first().wide) {
            item(key = "spacer:$index") { Box(Modifier.fillMaxSize()) }
          }
          // After a row, index is the number of modules placed so far. Rows [[A,B],[W]] give
          // slot:0, A, B, slot:2, W, slot:3.
          index += row.size
          slotItem(drag, dropKey, index)
        }
        if (modules.isEmpty()) {
          item(span = { GridItemSpan(maxLineSpan) }) { EmptyHome("恢复默认，或点添加模块") }
        }
        // Entries not already on the list are shown in declaration order.
        val missing = HomeModule.entries.filter { it !in modules }
        if (missing.isNotEmpty()) {
          item(key = "add", span = { GridItemSpan(maxLineSpan) }) {
            // Each row appends its module to the end of the list, but only while enabled and no
            // drag is active.
            SettingsFrame {
              Text("添加模块", style = MaterialTheme.typography.titleSmall)
              missing.forEach { module ->
                SettingRow(
                  title = module.title,
                  subtitle = if (module.wide) "整行" else "1×1",
                  value = "＋",
                  onClick = {
                    if (enabled && drag.value == null) onChange(modules + module)
                  },
                )
              }
            }
          }
        }
      }
      // The grid fills this Box, so both share an origin and the drag point can place the copy
      // directly. Its top-left is the pointer minus grab, and its pixel size is converted back to
      // dp to match the lifted card.
      drag.value?.let { item ->
        ContentSurface(
          modifier = Modifier
            .offset {
              val top = item.point - item.grab
              IntOffset(top.x.roundToInt(), top.y.roundToInt())
            }
            .size(with(density) { item.width.toDp() }, with(density) { item.height.toDp() }),
          color = MaterialTheme.colorScheme.primaryContainer,
        ) {
          Text(item.module.title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.align(Alignment.Center))
        }
      }
    }
  }
}

// Key of the first visible slot, or narrow card other than the dragged one, that lies under the pointer.
internal fun dropKey(gridState: LazyGridState, modules: List<HomeModule>, item: HomeDrag): String? = gridState.layoutInfo.visibleItemsInfo
  .mapNotNull { info ->
    val key = info.key as? String ?: return@mapNotNull null
    // Slots are always valid targets. A wide card can drop only on slots, and a narrow card can
    // also drop on another narrow card but not on itself or on a wide card.
    val valid = key.startsWith("slot:") || if (item.module.wide) false else modules.any { it.name == key && !it.wide && it != item.module }
    if (!valid || item.point.x < info.offset.x || item.point.x >= info.offset.x + info.size.width ||
      item.point.y < info.offset.y || item.point.y >= info.offset.y + info.size.height
    ) null else info
  }
  .firstNotNullOfOrNull { it.key as? String }

/**
 * Removes the module and reinserts it at the index clamped to 0..size of the shortened list, so 5
 * with three remaining modules appends it. Nothing happens if the module is absent, and onChange
 * fires only when the order actually changed.
 */
internal fun moveTo(
  modules: List<HomeModule>,
  onChange: (List<HomeModule>) -> Unit,
  module: HomeModule,
  index: Int,
) {
  val next = modules.toMutableList()
  if (next.remove(module)) {
    next.add(index.coerceIn(0, next.size), module)
    if (next != modules) onChange(next)
  }
}

/**
 * A full-width gap between rows that is taller (26dp) while a wide card is lifted. Its line
 * appears only during a drag and turns thicker and more opaque when this slot is the drop target.
 */
private fun LazyGridScope.slotItem(drag: MutableState<HomeDrag?>, dropKey: String?, index: Int) {
  val key = "slot:$index"
  item(key = key, span = { GridItemSpan(maxLineSpan) }) {
    Box(
      modifier = Modifier.fillMaxWidth().height(if (drag.value?.module?.wide == true) 26.dp else 14.dp),
      contentAlignment = Alignment.Center,
    ) {
      if (drag.value != null) {
        Box(
          modifier = Modifier
            .fillMaxWidth()
            .height(if (dropKey == key) 6.dp else 2.dp)
            .background(
              MaterialTheme.colorScheme.primary.copy(alpha = if (dropKey == key) .9f else .3f),
              RoundedCornerShape(3.dp),
            ),
        )
      }
    }
  }
}

/**
 * Centred, padded message shown in place of the grid when no modules remain.
 */
@Composable
internal fun EmptyHome(text: String) {
  Text(text, Modifier.fillMaxWidth().padding(24.dp), style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
}
