/*
 * Four-tab navigation dock in Compose with a glass lens over the selected tab; pressing and
 * dragging previews a tab, and lifting the finger chooses it. A pointer handler on the initial
 * pass writes shared state (pressed, preview, fingerX, releaseFrom), and three animated floats
 * turn that state into motion. `lens` turns all of it into one rounded rectangle, which three draw
 * passes reuse in child order: a tinted pill underneath, the tab row recording itself into a
 * graphics layer with the lens area cut out, and a top canvas that replays that layer stretched
 * inside the lens. The row must draw before the top canvas so the layer holds the current frame.
 */
package cn.lorreza.lightxgbeta.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs

/**
 * Four-tab navigation dock with a glass lens that follows the pressed finger.
 */
@Composable
fun LiquidNavigationMenu(
    tab: Int,
    enabled: Boolean,
    choose: (Int) -> Unit
) {
    // The pointer handler is remembered with this State object as a key, and the key stays the
    // same across recompositions, so the gesture loop keeps running while still calling the latest
    // `choose`.
    val currentChoose = rememberUpdatedState(choose)
    val isRtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    var pressed by remember { mutableStateOf(false) }
    // -1 means no tab is previewed; it matches no index, so while the finger is outside the band
    // every label draws inactive.
    var preview by remember { mutableIntStateOf(-1) }
    var fingerX by remember { mutableFloatStateOf(0f) }
    // Stays NaN until the first release; `lens` treats a non-finite value as absent and falls back
    // to `selectionPos`.
    var releaseFrom by remember { mutableFloatStateOf(Float.NaN) }

    // A zero duration while disabled makes the lens jump straight to the new tab.
    val selectionPos by animateFloatAsState(
        targetValue = tab.toFloat(),
        animationSpec = tween(durationMillis = if (enabled) 80 else 0),
        label = "navigationSelection"
    )
    // The underdamped spring can overshoot past 1, which `lens` allows up to 1.08 for a small
    // bounce.
    val pressAnim by animateFloatAsState(
        targetValue = if (enabled && pressed) 1f else 0f,
        animationSpec = spring(dampingRatio = 0.68f, stiffness = 1000f),
        label = "navigationPress"
    )
    // Drops to 0 while pressed and climbs back to 1 over 80 ms after release; `lens` uses it to
    // glide from `releaseFrom` to `tab`.
    val releaseAnim by animateFloatAsState(
        targetValue = if (pressed) 0f else 1f,
        animationSpec = tween(durationMillis = 80),
        label = "navigationRelease"
    )
    val onSurface = MaterialTheme.colorScheme.onSurface
    val glassFill = remember {
        Brush.verticalGradient(
            listOf(
                Color.White.copy(alpha = 0.32f),
                Color.White.copy(alpha = 0.015f),
                Color.White.copy(alpha = 0.08f)
            )
        )
    }
    val glassEdge = remember {
        Brush.verticalGradient(
            listOf(
                Color.White.copy(alpha = 0.90f),
                Color.White.copy(alpha = 0.08f),
                Color.White.copy(alpha = 0.48f)
            )
        )
    }
    // Shared between the row's draw pass, which records into it, and the top canvas, which redraws
    // it scaled.
    val contentLayer = rememberGraphicsLayer()
    val interactionModifier = if (enabled) {
        // Tap/drag handling on the initial pass, ahead of the tab items.
        val interactionHandler = remember(isRtl, currentChoose) {
            PointerInputEventHandler {
                awaitEachGesture {
                    // Listening on the initial pass with `requireUnconsumed = false` lets the dock
                    // see the down before the tab items do.
                    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                    // A zero-sized node is skipped so that `indexAt` never divides by zero.
                    if (down.isConsumed || size.width <= 0 || size.height <= 0) return@awaitEachGesture
                    val pointerId = down.id
                    pressed = true
                    fingerX = down.position.x
                    preview = indexAt(size.width, isRtl, fingerX)
                    // Consuming on the initial pass means the tab items receive this change
                    // already consumed.
                    down.consume()

                    var position = down.position
                    var released = false
                    try {
                        while (true) {
                            val event = awaitPointerEvent(PointerEventPass.Initial)
                            // Only the first pointer is followed; if it vanishes or was consumed
                            // elsewhere, the loop ends with `released` false and nothing is
                            // chosen.
                            val change = event.changes.firstOrNull { it.id == pointerId }
                            if (change == null || change.isConsumed) break
                            position = change.position
                            fingerX = position.x
                            preview = if (withinSelectionBand(position)) {
                                indexAt(size.width, isRtl, position.x)
                            } else {
                                -1
                            }
                            // While still held, the move is consumed and tracking goes on.
                            if (change.pressed) {
                                change.consume()
                                continue
                            }
                            // True only for a real up transition, not for a pointer that was never
                            // pressed in the previous event.
                            released = change.previousPressed
                            change.consume()
                            break
                        }
                        // Commit only when the release stayed inside the selection band.
                        if (released && withinSelectionBand(position)) {
                            // The tab is taken from the release position, not from `preview`.
                            currentChoose.value(indexAt(size.width, isRtl, position.x))
                        }
                    } finally {
                        // Let the lens settle back from where the finger left it.
                        val settled = (magneticNavigationCenter(fingerX, size.width.toFloat()) /
                            (size.width / 4f) - 0.5f).coerceIn(0f, 3f)
                        // Mirrored so that `releaseFrom` is in logical tab units, like `tab`; in
                        // RTL the 2.01 above becomes 0.99.
                        releaseFrom = if (isRtl) 3f - settled else settled
                        pressed = false
                        preview = -1
                    }
                }
            }
        }
        Modifier.pointerInput(isRtl, interactionHandler)
    } else Modifier
    val dockModifier = Modifier
        .fillMaxWidth()
        .padding(6.dp)
        .selectableGroup()
        .then(interactionModifier)

    Box(modifier = dockModifier) {
        // Tinted pill behind the lens.
        Canvas(Modifier.matchParentSize()) {
            // The geometry is recomputed here with the same inputs as the other two passes, so all
            // three draw at the same rectangle.
            val metrics = lens(enabled, tab, isRtl, pressAnim, releaseFrom, releaseAnim, selectionPos, fingerX, pressed)
            val offset = metrics.first
            val lensSize = metrics.second
            drawRoundRect(
                color = onSurface.copy(alpha = if (enabled && pressAnim > 0.001f) 0.035f else 0.08f),
                topLeft = offset,
                size = lensSize,
                cornerRadius = CornerRadius(lensSize.height / 2f)
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth().drawWithContent {
                // Record the tabs and, while pressed, leave the lens area for the refracted copy.
                contentLayer.record { this@drawWithContent.drawContent() }
                // Values below 0.001 count as idle, which cuts off the spring's long tail.
                if (enabled && pressAnim > 0.001f) {
                    val metrics = lens(enabled, tab, isRtl, pressAnim, releaseFrom, releaseAnim, selectionPos, fingerX, pressed)
                    val offset = metrics.first
                    val lensSize = metrics.second
                    // The difference clip removes the lens area from the plain tabs, so only the
                    // magnified copy shows there.
                    clipPath(lensPath(offset, lensSize), ClipOp.Difference) { drawLayer(contentLayer) }
                } else drawLayer(contentLayer)
            }
        ) {
            listOf("当下", "学业", "生活", "设置").forEachIndexed { index, label ->
                val active = if (enabled && pressed) preview == index else tab == index
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .selectable(
                            selected = tab == index,
                            onClick = { currentChoose.value(index) },
                            role = Role.Tab
                        )
                        .padding(vertical = 9.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    NavIcon(index, active)
                    Spacer(Modifier.height(3.dp))
                    Text(
                        text = label,
                        color = if (active) onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 11.sp
                    )
                }
            }
        }

        Canvas(Modifier.matchParentSize()) {
            // Lens: the recorded tabs are stretched in nine vertical slices, then glazed.
            val liveAlpha = pressAnim.coerceIn(0f, 1f)
            if (enabled && pressAnim > 0.001f) {
                val metrics = lens(enabled, tab, isRtl, pressAnim, releaseFrom, releaseAnim, selectionPos, fingerX, pressed)
                val offset = metrics.first
                val lensSize = metrics.second
                val center = Offset(offset.x + lensSize.width / 2f, offset.y + lensSize.height / 2f)
                val radius = CornerRadius(lensSize.height / 2f)

                clipPath(lensPath(offset, lensSize), ClipOp.Intersect) {
                    for (slice in 0 until 9) {
                        val left = offset.x + lensSize.width * slice / 9f
                        val right = offset.x + lensSize.width * (slice + 1) / 9f
                        // `edge` is 0 at the middle slice and about 0.89 at the outer ones.
                        val edge = abs(((slice + 0.5f) / 9f) * 2f - 1f)
                        // At full press, the middle slice widens by 1.09 and the outer slices by
                        // about 1.28, so the picture bends more toward the rim.
                        val stretch = 1f + (0.24f * edge * edge + 0.09f) * liveAlpha
                        // Vertical gain runs the opposite way: 1.16 in the middle and about 1.105
                        // at the rim.
                        val vertical = 1f + (0.16f - edge * edge * 0.07f) * liveAlpha
                        clipRect(left, offset.y, right, offset.y + lensSize.height, ClipOp.Intersect) {
                            // Scaling around the lens center keeps the magnified content lined up
                            // under the lens.
                            scale(stretch, vertical, pivot = center) {
                                drawLayer(contentLayer)
                            }
                        }
                    }
                }
                drawRoundRect(brush = glassFill, topLeft = offset, size = lensSize, cornerRadius = radius, alpha = liveAlpha)
                drawRoundRect(
                    brush = glassEdge,
                    topLeft = offset,
                    size = lensSize,
                    cornerRadius = radius,
                    alpha = liveAlpha,
                    style = Stroke(1.2.dp.toPx())
                )
                // A thin inner rim, inset 1 dp on each side; the size is clamped at zero so a tiny
                // lens can't get a negative size.
                drawRoundRect(
                    color = onSurface.copy(alpha = 0.09f * liveAlpha),
                    topLeft = offset + Offset(1.dp.toPx(), 1.dp.toPx()),
                    size = Size(
                        width = (lensSize.width - 2.dp.toPx()).coerceAtLeast(0f),
                        height = (lensSize.height - 2.dp.toPx()).coerceAtLeast(0f)
                    ),
                    cornerRadius = radius,
                    style = Stroke(0.5.dp.toPx())
                )
            }
        }
    }
}

/**
 * Pulls [rawX] toward the center of the tab under it; the pull fades out near the tab edges.
 */
internal fun magneticNavigationCenter(rawX: Float, widthPx: Float): Float {
    // An unmeasured width returns 0 instead of dividing by zero.
    if (widthPx <= 0f) return 0f
    val tabWidth = widthPx / 4f
    val half = tabWidth / 2f
    // Clamping to the outer tab centers keeps the lens from leaving the dock.
    val clamped = rawX.coerceIn(half, widthPx - half)
    val fromCenter = clamped - ((clamped / tabWidth).toInt().coerceIn(0, 3) + 0.5f) * tabWidth
    val ratio = (abs(fromCenter) / half).coerceIn(0f, 1f)
    // The pull is 86% at a tab's center and fades as the fourth power of the distance to zero at
    // its edges. Example: tab width 100, x = 260 gives fromCenter 10 and ratio 0.2, so the result
    // is about 251.4.
    return clamped - fromCenter * ((1f - ratio * ratio * ratio * ratio) * 0.86f)
}

/**
 * Returns the lens's top-left corner and size in pixels for the current press, release and
 * selection state.
 */
private fun DrawScope.lens(
    enabled: Boolean,
    tab: Int,
    isRtl: Boolean,
    pressAmount: Float,
    releaseFrom: Float,
    releaseAmount: Float,
    selectedPosition: Float,
    pointerX: Float,
    pointerDown: Boolean
): Pair<Offset, Size> {
    val tabWidth = size.width / 4f
    val amount = pressAmount.coerceIn(0f, 1.08f)
    // `releaseAmount` 0 puts the lens at `releaseFrom`, and 1 puts it on `tab`; the NaN from
    // before any release fails `isFinite`.
    val settledTarget = if (enabled && abs(releaseFrom).isFinite()) {
        releaseFrom + (tab - releaseFrom) * releaseAmount
    } else {
        selectedPosition
    }
    val magneticCenter = magneticNavigationCenter(pointerX, size.width)
    // While held, the lens tracks the magnetic finger position directly.
    val targetCenter = if (enabled && pointerDown) {
        magneticCenter
    } else if (isRtl) {
        size.width - ((settledTarget + 0.5f) * tabWidth)
    } else {
        ((settledTarget + 0.5f) * tabWidth)
    }
    val liquidTension = if (enabled && tabWidth > 0f) {
        // How far the raw finger strays from the magnetic center, as a fraction of half a tab; 260
        // against 251.4 gives about 0.17.
        val distance = (abs(pointerX - magneticCenter) / tabWidth * 2f).coerceIn(0f, 1f)
        // While released, the tension fades out as the release animation finishes.
        val releaseWeight = if (pointerDown) 1f else 1f - releaseAmount
        distance * releaseWeight
    } else 0f
    val scaleX = 1f + 0.22f * amount
    val scaleY = 1f + 0.28f * amount
    // Deflation narrows the lens and makes it taller by the same factor, so the lens squeezes when
    // dragged off-center.
    val deflation = 0.14f * amount * liquidTension
    val width = (tabWidth * scaleX * (1f - deflation))
    val height = size.height * scaleY / (1f - deflation)
    // The height can exceed the dock, giving a negative y so the lens spills above and below it.
    return Offset(targetCenter - width / 2f, (size.height - height) / 2f) to Size(width, height)
}

private fun lensPath(offset: Offset, size: Size): Path = Path().apply {
    // Corner radius of half the height gives a pill shape.
    addRoundRect(RoundRect(offset.x, offset.y, offset.x + size.width, offset.y + size.height, CornerRadius(size.height / 2f)))
}

private fun indexAt(rootWidthPx: Int, isRtl: Boolean, x: Float): Int {
    // Truncation with clamping sends any x left of the dock to tab 0 and any x past its width to
    // tab 3; for width 400, x = 260 gives 2.
    val logical = (x / rootWidthPx * 4f).toInt().coerceIn(0, 3)
    // In RTL the visual order is mirrored, so 260 maps to tab 1.
    return if (isRtl) 3 - logical else logical
}

private fun AwaitPointerEventScope.withinSelectionBand(position: Offset): Boolean {
    // `size` here is the dock after its 6 dp padding, so the inset adds that padding back.
    val inset = 6.dp.toPx()
    val band = size.height + 2f * inset
    // The accepted range reaches more than a full dock height beyond each edge; with a 100 px
    // height at density 1, it runs from −118 to 218.
    return position.y >= -inset - band && position.y <= size.height + inset + band
}
