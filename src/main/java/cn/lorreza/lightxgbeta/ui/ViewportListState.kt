/*
 * Builds a LazyListState with a prefetch window of a quarter viewport ahead and behind, saving
 * index and offset so scroll position survives recreation.
 */
package cn.lorreza.lightxgbeta.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.layout.LazyLayoutCacheWindow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable

@Composable
internal fun rememberViewportListState(): LazyListState {
    // Remembered so the restore lambda and the initial state share one window instance.
    val cacheWindow = remember {LazyLayoutCacheWindow(aheadFraction = 0.25f,behindFraction = 0.25f)}
    val saver = remember {
        // Restored values come back as Any, so they are cast through Number before toInt.
        listSaver<LazyListState, Any>(
            save = {listOf(it.firstVisibleItemIndex,it.firstVisibleItemScrollOffset)},
            restore = {values ->
                LazyListState(
                    cacheWindow = cacheWindow,
                    firstVisibleItemIndex = (values[0] as Number).toInt(),
                    firstVisibleItemScrollOffset = (values[1] as Number).toInt()
                )
            }
        )
    }
    // Starts at the top when nothing was saved.
    return rememberSaveable(saver = saver) {
        LazyListState(cacheWindow = cacheWindow,firstVisibleItemIndex = 0,firstVisibleItemScrollOffset = 0)
    }
}
