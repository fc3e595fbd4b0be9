/*
 * Restarts the session only if the caller stopped it, then clears a prepared transition marker on
 * IO and returns that Result.
 */
package cn.lorreza.lightxgbeta.data

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CampusRepository.finishSchoolAccountChange(
    sessionStopped: Ref.BooleanRef,
): Result<Unit> {
    if (sessionStopped.element) {
        activateSession()
    }
    return withContext(Dispatchers.IO) { clearPreparedAccountTransition() }
}
