/*
 * Draws one row of a feature list that can be reordered and swiped, reading and writing state that
 * the caller shares among all rows through the constructor's maps and mutable states. Each row
 * keeps a vertical Animatable per id in the shared positions map and sits at index times pitch. It
 * follows the shared drag position while it is the dragged id and glides from a recorded drop
 * point once released. Outside sorting mode a left swipe uncovers Pin and Remove buttons, and only
 * the id held in the shared expanded state stays open. In sorting mode swipe and tap are off, and
 * each row publishes its drag handle's root bounds.
 */
package cn.lorreza.lightxgbeta.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.roundToIntRect
import androidx.compose.ui.zIndex
import cn.lorreza.lightxgbeta.data.CampusRepository
import cn.lorreza.lightxgbeta.navigation.CampusFeature
import kotlin.math.roundToInt

/**
 * Holds no state of its own, so every row drawn through one instance sees the same dragging,
 * settling, expanded and sorting values.
 */
internal class LifeScreenItemContent(
    private val items: List<CampusFeature>,
    private val handleBounds: MutableMap<String, IntRect>,
    private val pitch: Float,
    private val dropTargets: MutableMap<String, Float>,
    private val actionsWidth: Float,
    private val draggingIdDelegate: MutableState<String?>,
    private val positions: MutableMap<String, Animatable<Float, AnimationVector1D>>,
    private val settlingIdDelegate: MutableState<String?>,
    private val sortingDelegate: MutableState<Boolean>,
    private val expandedDelegate: MutableState<String?>,
    private val dragYDelegate: MutableFloatState,
    private val repo: CampusRepository,
    private val config: LifeConfig,
    private val firstRemoveDelegate: MutableState<Boolean>,
    private val open: (CampusFeature) -> Unit,
    private val orderDelegate: MutableState<List<String>>,
) {
    /**
     * Remembered values and effects are keyed by the feature id, so they follow the item when its
     * index changes.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val item = items[index]
        val id = item.id
        val isDragging = draggingIdDelegate.value == id
        // Created only once per id, starting at its slot, e.g. index 2 with a 300 px pitch starts
        // at 600 px; later compositions reuse it at its last position.
        val yAnim = remember(id) { positions.getOrPut(id) { Animatable(index * pitch) } }
        val settling = remember(id) { mutableStateOf(false) }
        // Removes this row's handle rectangle from the shared map when the row leaves composition.
        DisposableEffect(id) {
            onDispose { handleBounds.remove(id) }
        }
        // Once the item is no longer dragged, glide it from its drop position to its slot.
        LaunchedEffect(index, isDragging, pitch) {
            // While dragged, the offset reads the shared drag y, so nothing animates; the effect
            // reruns when isDragging flips or the index or pitch changes.
            if (isDragging) return@LaunchedEffect
            val target = index * pitch
            // An entry here means the row was just released; removing it makes the snap happen
            // once per drop.
            val dropFrom = dropTargets.remove(id)
            if (dropFrom != null) {
                yAnim.snapTo(dropFrom)
                // Raises this row above its neighbours while it travels back.
                settlingIdDelegate.value = id
            }
            // Handles both a drop and a shift caused by another row: moving from index 2 to 3 at a
            // 300 px pitch glides from 600 to 900 px in 180 ms.
            if (yAnim.value != target) {
                settling.value = true
                yAnim.animateTo(target, tween(180))
            }
            settling.value = false
            // Cleared only if still this id, so a later drop of another row keeps its raised z
            // order.
            if (settlingIdDelegate.value == id) {
                settlingIdDelegate.value = null
            }
        }
        // Lift cue for the dragged card: it grows by 2.5 percent in 150 ms and shrinks back in 180
        // ms.
        val scale by animateFloatAsState(
            targetValue = if (isDragging) 1.025f else 1f,
            animationSpec = tween(durationMillis = if (isDragging) 150 else 180),
            label = "featureLift",
        )
        val elevation by animateFloatAsState(
            targetValue = if (isDragging) 12f else 0f,
            animationSpec = tween(180),
            label = "featureElevation",
        )
        // currentOffset is the finger-driven shift, held between minus actionsWidth and zero;
        // swiping is true from drag start until end or cancel.
        var currentOffset by remember { mutableFloatStateOf(0f) }
        var swiping by remember { mutableStateOf(false) }
        // Order matters: sorting forces the card closed even when it is the expanded id, a live
        // swipe beats the expanded state, and otherwise only the expanded id rests at minus
        // actionsWidth.
        val targetOffset =
            when {
                sortingDelegate.value -> 0f
                swiping -> currentOffset
                expandedDelegate.value == id -> -actionsWidth
                else -> 0f
            }
        // Snap while swiping so the card tracks the finger each frame; after release a 150 ms
        // tween carries it open or closed.
        val animatedOffset by
        animateFloatAsState(
            targetValue = targetOffset,
            animationSpec = if (swiping) snap() else tween(durationMillis = 150),
            label = "featureReveal",
        )
        // Buttons are composed only during a swipe or until the card is fully back at zero.
        val showActions by remember(sortingDelegate.value) { derivedStateOf {
            !sortingDelegate.value && (swiping || animatedOffset < 0f)
        } }

        Box(
            Modifier
                .fillMaxWidth()
                .height(116.dp)
                .offset {
                    // Between release and the effect's snap, the pending drop target, while still
                    // in the map, keeps the card at its drop point instead of jumping to the old
                    // animated value for a frame.
                    val y = when {
                        isDragging -> dragYDelegate.floatValue
                        settling.value -> yAnim.value
                        else -> dropTargets[id] ?: yAnim.value
                    }
                    IntOffset(0, y.roundToInt())
                }
                .zIndex(if (isDragging || settlingIdDelegate.value == id) 1f else 0f)
                .graphicsLayer {
                    scaleX = scale
                    scaleY = scale
                    shadowElevation = elevation.dp.toPx()
                }
                .then(
                    if (!sortingDelegate.value) {
                        // Horizontal swipe reveals the action buttons behind the card.
                        Modifier.pointerInput(id, actionsWidth) {
                            // Starting from animatedOffset lets a swipe pick up an already open
                            // card where it sits; the detector restarts if id or actionsWidth
                            // change.
                            detectHorizontalDragGestures(
                                onDragStart = {
                                    currentOffset = animatedOffset
                                    swiping = true
                                },
                                onDragEnd = {
                                    if (currentOffset < -actionsWidth / 2f) {
                                        // Release past half the width opens the row, e.g. with
                                        // actionsWidth 300 px, -160 px opens and -120 px closes it
                                        // if it was open; the single shared id also closes any
                                        // other row.
                                        expandedDelegate.value = id
                                    } else if (expandedDelegate.value == id) {
                                        expandedDelegate.value = null
                                    }
                                    swiping = false
                                },
                                onDragCancel = { swiping = false },
                                onHorizontalDrag = { change, amount ->
                                    change.consume()
                                    currentOffset = (currentOffset + amount).coerceIn(-actionsWidth, 0f)
                                },
                            )
                        }
                    } else {
                        Modifier
                    },
                ),
        ) {
            Box(Modifier
                .fillMaxSize()
                .clipToBounds(),
            ) {
                if (showActions) {
                    Row(
                        Modifier
                            .align(Alignment.CenterEnd)
                            .width(180.dp)
                            .fillMaxHeight()
                            .offset { IntOffset((actionsWidth + animatedOffset).roundToInt(), 0) },
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        FilledTonalButton(
                            onClick = {
                                repo.pin(id)
                                expandedDelegate.value = null
                            },
                            contentPadding = PaddingValues(4.dp),
                            modifier = Modifier.weight(1f),
                        ) {
                            // The label reads the current pin set, so an already pinned id shows
                            // Unpin.
                            Text(if (id in repo.preferences.pins) "Unpin" else "Pin")
                        }
                        Spacer(Modifier.width(8.dp))
                        Button(
                            onClick = {
                                if (config.hidden.isEmpty()) {
                                    // Checked before the removal, so the flag is set only when
                                    // nothing was hidden yet.
                                    firstRemoveDelegate.value = true
                                }
                                removeFeature(repo, id)
                                expandedDelegate.value = null
                            },
                            colors = ButtonDefaults.buttonColors(
                                containerColor = MaterialTheme.colorScheme.error,
                                contentColor = MaterialTheme.colorScheme.onError,
                            ),
                            contentPadding = PaddingValues(4.dp),
                            modifier = Modifier.weight(1f),
                        ) {
                            Text("Remove")
                        }
                    }
                }

                // Moves by the same animatedOffset as the button row, uncovering the buttons
                // behind it.
                GlassCard(
                    Modifier
                        .fillMaxSize()
                        .offset { IntOffset(animatedOffset.roundToInt(), 0) },
                    padding = 16.dp,
                ) {
                    Row(
                        Modifier
                            .fillMaxSize()
                            .clickable(enabled = !sortingDelegate.value) {
                                // Tapping an open card closes it rather than opening the feature.
                                if (expandedDelegate.value == id) {
                                    expandedDelegate.value = null
                                } else {
                                    open(item)
                                }
                            },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(item.title, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                        // Bounds are recorded in root coordinates on every placement, so they
                        // track the row as it moves.
                        if (sortingDelegate.value) {
                            // The list starts a reorder drag when a touch lands inside these bounds.
                            Box(
                                Modifier
                                    .size(48.dp)
                                    .onGloballyPositioned { handleBounds[id] = it.boundsInRoot().roundToIntRect() },
                            )
                        }
                    }
                }
            }
        }
    }
}
