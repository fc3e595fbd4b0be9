package cn.lorreza.lightxgbeta.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// Waits for the running save job to finish, then clears the "saving" flag.
internal class WaitForJobAndClearSaving(
    private val job: Job,
    private val saving: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * join also returns when the job is cancelled, so the flag clears either way.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        job.join()
        saving.value = false
    }
}
