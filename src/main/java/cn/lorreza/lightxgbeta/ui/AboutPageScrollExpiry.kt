package cn.lorreza.lightxgbeta.ui

import android.os.SystemClock
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.mapSaver
import androidx.compose.runtime.snapshots.SnapshotStateMap

class AboutPageScrollExpiry(saved: Map<String, Long> = emptyMap()) {
    val deadlines: SnapshotStateMap<String, Long> = mutableStateMapOf<String, Long>().apply {
        putAll(saved)
    }

    // Saved state is kept only if the page is re-entered within 30 seconds of leaving it
    fun enter(key: String, stateHolder: SaveableStateHolder) {
        // A key that has no deadline (never left, or already entered) keeps its state. A deadline
        // is used only once.
        val deadline = deadlines.remove(key) ?: return
        val remaining = deadline - SystemClock.elapsedRealtime()
        // A remaining time above 30000 ms means the elapsed-realtime clock has restarted since
        // leave, for example after a reboot. That counts as expired too.
        if (remaining !in 1L..30000L) {
            stateHolder.removeState(key)
        }
    }

    fun leave(key: String) {
        deadlines[key] = SystemClock.elapsedRealtime() + 30000L
    }

    companion object {
        /**
         * Restored values may come back as another Number type, so each one is converted to Long.
         */
        val Saver: Saver<AboutPageScrollExpiry, Any> = mapSaver(
            save = { it.deadlines.toMap() },
            restore = { saved -> AboutPageScrollExpiry(saved.mapValues { (_, deadline) -> (deadline as Number).toLong() }) }
        )
    }
}
