package cn.lorreza.lightxgbeta.ui

import android.os.SystemClock
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.mapSaver
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.saveable.rememberSaveable
import kotlinx.coroutines.delay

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

// Drops saved scroll state through SaveableStateHolder.removeState once its deadline is reached.
//   - Entries that are already due or more than 30s away: removed right away
//   - Otherwise (all within 1ms..30s): wait until the earliest deadline, then remove the expired ones
@Composable
fun rememberAboutPageScrollExpiry(holder: SaveableStateHolder): AboutPageScrollExpiry {
  val expiry = rememberSaveable(saver = AboutPageScrollExpiry.Saver) { AboutPageScrollExpiry() }
  // The copy is the effect key, so any change to the deadline map relaunches the effect with fresh
  // timing. A live map would not compare as changed.
  val snapshot = expiry.deadlines.toMap()

  LaunchedEffect(holder, snapshot) {
    if (snapshot.isEmpty()) return@LaunchedEffect
    val now = SystemClock.elapsedRealtime()

    val outsideWindow = snapshot.filter { (_, t) ->
      val remaining = t - now
      // A remaining time of 0 or less, or over 30000ms, falls outside this range.
      remaining !in 1L..30_000L
    }

    if (outsideWindow.isNotEmpty()) {
      outsideWindow.forEach { (key, deadline) ->
        val currentDeadline = expiry.deadlines[key]
        // Skip entries whose deadline was replaced after the snapshot was taken, so a newer
        // deadline survives.
        if (currentDeadline == deadline) {
          holder.removeState(key)
          expiry.deadlines.remove(key)
        }
      }
    } else {
      val earliest = snapshot.values.min()
      val sleep = earliest - now
      // For example, an earliest deadline 5000ms away suspends this for 5000ms.
      delay(sleep)
      snapshot.forEach { (key, deadline) ->
        val currentDeadline = expiry.deadlines[key]
        // The time is read again after the delay, because later deadlines in the snapshot may not
        // be due yet.
        if (currentDeadline == deadline && deadline <= SystemClock.elapsedRealtime()) {
          holder.removeState(key)
          expiry.deadlines.remove(key)
        }
      }
    }
  }
  return expiry
}
