package cn.lorreza.lightxgbeta.data

import cn.lorreza.lightxgbeta.domain.Dorm
import kotlinx.coroutines.sync.withLock

internal class SelectDormTask(
    private val repository: CampusRepository,
    private val dorm: Dorm,
) {
    suspend fun invokeSuspend() {
        // Waits until any refresh in progress has released the lock.
        repository.refreshLock.withLock { }
        // The dorm is checked after the wait, so a selection changed meanwhile skips the refresh.
        if (repository.preferences.dorm == dorm) repository.refresh(false)
    }
}
