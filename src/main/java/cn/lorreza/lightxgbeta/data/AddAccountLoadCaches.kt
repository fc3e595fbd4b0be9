/*
 * Runs loadCaches on the IO dispatcher and suspends the caller until it completes.
 */
package cn.lorreza.lightxgbeta.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CampusRepository.loadCachesOnIo() {
    withContext(Dispatchers.IO) {
        loadCaches()
    }
}
