/*
 * Asks for a second back press before leaving. The first call to request stores the time and shows
 * a hint through the repository. A second call within 5000 ms finishes the activity and clears the
 * stored time.
 */
package cn.lorreza.lightxgbeta.domain

import android.app.Activity
import android.content.Context
import android.os.SystemClock
import cn.lorreza.lightxgbeta.data.CampusRepository

class ExitConfirmation {
    private var firstBack: Long? = null
    fun reset() { firstBack = null }
    fun shouldExit(now: Long): Boolean {
        val first = firstBack
        // The gap must fall in 0..5000 ms. A negative or longer gap starts a new window from this
        // press.
        return if (first != null && now - first in 0..5000) { reset(); true } else { firstBack = now; false }
    }

    fun request(context: Context, repository: CampusRepository) {
        // If the context is not an Activity, nothing is finished.
        if (shouldExit(SystemClock.elapsedRealtime())) (context as? Activity)?.finish() else repository.tell("再次返回退出")
    }
}
