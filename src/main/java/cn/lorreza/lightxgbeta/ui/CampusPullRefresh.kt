/*
 * Wraps a Material3 PullToRefreshBox so that the content slides down by a distance derived from
 * the pull state, and a custom indicator fills that gap. A nested-scroll connection, a pointer
 * observer, the refresh callback and a refreshing-driven effect all mark the end of the user's
 * pull through the same finishPull routine. In settle mode, ending a pull snaps an Animatable to
 * the current offset and animates it to zero. The content offset and the indicator height both
 * read that gap.
 */
package cn.lorreza.lightxgbeta.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Pull-to-refresh container that tracks the user's own pull and shifts the
 * content down by the pull distance.
 *
 * With settleContentOnRelease the content keeps the released gap and returns
 * over 140ms instead of following the refresh indicator.
 */
@Composable
fun CampusPullRefresh(
    refreshing: Boolean,
    onRefresh: () -> Unit,
    indicatorTopPadding: Dp = 0.dp,
    settleContentOnRelease: Boolean = false,
    content: @Composable BoxScope.(Modifier) -> Unit,
) {
    val pullState = rememberPullToRefreshState()
    // True from the first downward user drag until finishPull runs. Both the offset choice and the
    // indicator's visibility depend on it.
    var userPulling by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Holds a value in dp units, since it is read back as releasedGap.value.dp.
    val releasedGap = remember { Animatable(0f) }
    var releaseJob by remember { mutableStateOf<Job?>(null) }

    // Ends the user's pull; in settle mode the content animates back from the released offset.
    fun finishPull() {
        // Pointer-up, fling and the start of a refresh can all call this for the same gesture, so
        // every call after the first does nothing.
        if (!userPulling) return
        // Uses the same formula as the dragging offset, so the gap starts exactly where the
        // content was. For example, a fraction of 1.2 gives 72, and the cap of 1.5 gives at most
        // 90.
        val fromOffset = pullState.distanceFraction.coerceIn(0f, 1.5f) * 60f
        userPulling = false
        if (!settleContentOnRelease) return
        // Replaces any running return animation so two jobs never drive releasedGap at once.
        releaseJob?.cancel()
        releaseJob = scope.launch {
            releasedGap.snapTo(fromOffset)
            releasedGap.animateTo(
                0f,
                tween(140),
            )
        }
    }

    // Keyed on settleContentOnRelease so the connection is rebuilt when that mode changes.
    val nestedScrollConnection = remember(settleContentOnRelease) {
        object : NestedScrollConnection {
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                // Only direct drags count. Fling and programmatic scrolls leave the pull state
                // alone.
                if (source != NestedScrollSource.UserInput) return Offset.Zero

                if (available.y != 0f) {
                    if (available.y > 0f) {
                        // A new downward drag stops the return animation. Otherwise it would keep
                        // overwriting the gap while the user pulls again. Returning Offset.Zero
                        // leaves the scroll for the box's own handling.
                        releaseJob?.cancel()
                        userPulling = true
                    } else {
                        // Any upward drag ends the pull, so the indicator text and offset stop
                        // tracking it.
                        finishPull()
                    }
                }
                return Offset.Zero
            }

            override suspend fun onPreFling(available: Velocity): Velocity {
                finishPull()
                return Velocity.Zero
            }
        }
    }

    // When refreshing becomes true, any pull still open is ended.
    LaunchedEffect(refreshing) {
        if (refreshing) {
            finishPull()
        }
    }

    // While the user drags, the offset follows the pull progress; after release in
    // settle mode it follows the animated return gap.
    val settledOffset = remember(refreshing, settleContentOnRelease, releasedGap, pullState) {
        {
            // The lambda reads userPulling and releasedGap when it is invoked, so the remember
            // keys only decide when the lambda itself is recreated.
            if (settleContentOnRelease && (!userPulling || refreshing)) {
                releasedGap.value.dp
            } else {
                60.dp * pullState.distanceFraction.coerceIn(0f, 1.5f)
            }
        }
    }

    val density = LocalDensity.current
    val detectedPullModifier = Modifier
        .fillMaxSize()
        .clipToBounds()
        .nestedScroll(nestedScrollConnection)
    // Initial-pass observation never consumes or claims the gesture.  Its only
    // job is clearing local engagement after finger-up, even if a deeper
    // inner-list handler consumed that final pointer event.
    val pointerCleanupModifier = detectedPullModifier.pointerInput(Unit) {
        awaitEachGesture {
            try {
                awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                waitForUpOrCancellation(pass = PointerEventPass.Initial)
            } finally {
                finishPull()
            }
        }
    }
    // Closes the pull before calling onRefresh, and skips onRefresh when a refresh is already
    // running.
    val beginRefresh = {
        finishPull()
        if (!refreshing) onRefresh()
    }

    PullToRefreshBox(
        isRefreshing = refreshing,
        onRefresh = beginRefresh,
        modifier = pointerCleanupModifier,
        state = pullState,
        indicator = {
            val rawWidth = settledOffset()
            val showIndicator = rawWidth > 0.dp &&
                (!settleContentOnRelease || (userPulling && !refreshing))
            if (showIndicator) {
                // Its height equals the content offset, so the indicator sits in the gap above the
                // shifted content.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .padding(top = indicatorTopPadding)
                        .fillMaxWidth()
                        .height(rawWidth)
                        .clipToBounds(),
                    contentAlignment = Alignment.Center,
                ) {
                    // In settle mode this spinner cannot appear, because showIndicator already
                    // requires !refreshing there.
                    if (refreshing) {
                        CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                    } else if (userPulling && rawWidth >= 32.dp) {
                        // The label needs at least 32dp of gap: a fraction of 0.5 gives 30dp and
                        // no text. The text switches at a fraction of 1, which is 60dp.
                        Text(
                            if (pullState.distanceFraction >= 1f) "松开刷新 · 上推取消" else "下拉刷新",
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
        },
    ) {
        // The offset is computed inside the layout lambda, converted from dp to pixels with the
        // current density. Pull changes then move the content without recomposing it.
        content(Modifier.offset { IntOffset(0, with(density) { settledOffset().roundToPx() }) })
    }
}
