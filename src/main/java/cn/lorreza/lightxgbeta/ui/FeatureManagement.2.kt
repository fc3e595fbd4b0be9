package cn.lorreza.lightxgbeta.ui

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import cn.lorreza.lightxgbeta.data.CampusRepository

@Composable
fun LifeScreen(
    repo: CampusRepository,
    open: (String) -> Unit,
    navigate: (String) -> Unit
) {
    val lifeState = repo.preferences.lifeState
    val developerMode = repo.preferences.developerMode
    // The config is rebuilt only when lifeState or developerMode changes.
    val config = remember(lifeState, developerMode) {
        life(repo.preferences)
    }
    val visibleFeatures = remember(config) {
        config.visible()
    }
    val editMode = remember { mutableStateOf(false) }
    // The order is seeded once; later changes arrive through the lifeState effect below.
    val order = remember {
        mutableStateOf(
            visibleFeatures.map {
                it.id
            }
        )
    }
    val switchPrompt = remember {
        mutableStateOf<String?>(null)
    }
    val pendingResource = remember {
        mutableStateOf<String?>(null)
    }
    // Drag-to-reorder state: the dragged feature, its offset, the pointer's
    // window-space y, the grab point inside the row, the list's coordinates
    // and the visible viewport rect.
    val draggingId = remember {
        mutableStateOf<String?>(null)
    }
    val dragY = remember {
        mutableFloatStateOf(0f)
    }
    val dropTarget = remember {
        mutableStateOf<String?>(null)
    }
    val pointerWindowY = remember {
        mutableFloatStateOf(0f)
    }
    val grabOffset = remember {
        mutableFloatStateOf(0f)
    }
    val listCoordinates = remember {
        mutableStateOf<LayoutCoordinates?>(null)
    }
    val viewport = remember {
        mutableStateOf(Rect.Zero)
    }
    val featureBounds = remember {
        mutableMapOf<String, Rect>()
    }
    val itemBounds = remember {
        mutableMapOf<String, Rect>()
    }
    val rowCoordinates = remember {
        mutableMapOf<String, LayoutCoordinates>()
    }
    val listState = rememberViewportListState()
    val view = LocalView.current
    val density = LocalDensity.current
    // Vertical distance between two feature rows.
    val rowPitchPx = with(density) {
        130.dp.toPx()
    }
    val tallRowPx = with(density) {
        180.dp.toPx()
    }
    // How close to the viewport's top/bottom edge counts as "hovering there".
    val autoScrollEdgePx = with(density) {
        64.dp.toPx()
    }
    // Space kept clear above the viewport's bottom edge before the bottom
    // auto-scroll zone begins.
    val bottomTabBarGuardPx = with(density) {
        100.dp.toPx()
    }
    // Auto-scroll speed while the finger dwells at an edge.
    val autoScrollSpeedPx = with(density) {
        650.dp.toPx()
    }
    // While a feature is being dragged, scroll the list every frame when the
    // pointer is near the top or bottom edge, then move the dragged row so it
    // stays under the pointer.
    LaunchedEffect(draggingId.value) {
        if (draggingId.value == null) {
            return@LaunchedEffect
        }
        // The first frame only sets the timing baseline, so the first delta is a real frame
        // interval.
        var lastFrameNanos = withFrameNanos {
            it
        }
        // The drag may end while waiting for that frame.
        if (draggingId.value == null) {
            return@LaunchedEffect
        }
        while (true) {
            val frameNanos = withFrameNanos {
                it
            }
            // Frame gaps are capped at 32 ms, so a stalled frame cannot cause a large jump. At 650
            // dp/s a single frame scrolls at most about 20.8 dp.
            val dtSec = ((frameNanos - lastFrameNanos) / 1_000_000_000f).coerceIn(0f, 0.032f)
            lastFrameNanos = frameNanos

            val bounds = readViewport(viewport)
            val topZone = bounds.top + autoScrollEdgePx
            // The bottom band starts above the guard area, so hovering over that bottom strip does
            // not scroll.
            val bottomZone = bounds.bottom - bottomTabBarGuardPx - autoScrollEdgePx
            val pointerY = readPointerWindowY(pointerWindowY)
            val zone = when {
                // Scroll speed scales with how far the pointer sits inside the edge band. 32 px
                // into a 64 px band gives half speed; a negative value scrolls up.
                pointerY < topZone -> -((topZone - readPointerWindowY(pointerWindowY)) / autoScrollEdgePx).coerceIn(0f, 1f)
                readPointerWindowY(pointerWindowY) > bottomZone -> ((readPointerWindowY(pointerWindowY) - bottomZone) / autoScrollEdgePx).coerceIn(0f, 1f)
                else -> 0f
            }
            if (zone != 0f) {
                listState.scrollBy(autoScrollSpeedPx * zone * dtSec)
                readListCoordinates(listCoordinates)
                val top = featureTopInWindow(
                    listState,
                    rowPitchPx,
                    listCoordinates,
                    order
                )
                // If no row top can be resolved, the row is not moved this frame.
                if (top != null) {
                    // Subtracting the grab point keeps the row's grabbed spot under the finger
                    // after the list scrolls.
                    val pointer = readPointerWindowY(pointerWindowY) - top - readGrabOffset(grabOffset)
                    moveDrag(rowPitchPx, listState, view, draggingId, order, dragY, pointer)
                }
            }
            // The loop runs until the drag is cleared.
            if (draggingId.value == null) {
                break
            }
        }
    }
    LaunchedEffect(
        repo.preferences.lifeState
    ) {
        // The order is not rebuilt during a drag, so the dragged row keeps its place.
        if (draggingId.value == null) {
            val visibleAfterUpdate = life(repo.preferences).visible()
            setOrder(
                order,
                visibleAfterUpdate.map { it.id }
            )
        }
    }
    val pins = repo.preferences.pins
    val usage = repo.preferences.usage
    // Pinned ids come first, then features by usage, highest first; missing usage counts as 0.
    // Duplicates and non-visible ids are dropped, and at most 6 are kept.
    val recentFeatures = remember(pins, usage, visibleFeatures) {
        (
            repo.preferences.pins + visibleFeatures
                .sortedByDescending { repo.preferences.usage[it.id] ?: 0 }
                .map { it.id }
            )
            .distinct()
            .mapNotNull { id ->
                visibleFeatures.firstOrNull { it.id == id }
            }
            .take(6)
    }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        LifeScreenContent(density, recentFeatures, rowPitchPx, listState, featureBounds, itemBounds, view, rowCoordinates, repo, open, visibleFeatures, tallRowPx, config, navigate, viewport, listCoordinates, pendingResource, editMode, order, dragY, grabOffset, pointerWindowY, dropTarget, draggingId, switchPrompt, this)
    }
    readAlertMessage(switchPrompt)?.let { message ->
        CampusAlertDialog(
            { dismissAlert(switchPrompt) },
            FeatureManagementComposables.lambda915503920,
            FeatureManagementComposables.lambda1152121745,
            {
                alertText(repo, message, switchPrompt)
            },
            {
                alertButtons(switchPrompt)
            }
        )
    }
}
