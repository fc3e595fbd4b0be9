/*
 * On each true value, if developer mode is on but no longer allowed, it turns off developer mode
 * and the error-copy options, maps custom gesture actions back to built-in ones, disables
 * diagnostics and saves the result.
 */
package cn.lorreza.lightxgbeta.data

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** Switches developer mode off and resets custom gesture actions once developer mode may no longer be used. */
internal class PreferencesCollector(private val repository: CampusRepository) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (!value) return
        // Holding preferencesLock means this read, change and write cannot interleave with other
        // holders of the same lock.
        repository.preferencesLock.withLock {
            if (!repository.preferences.developerMode || repository.canUseDeveloperMode) return
            val next = with(repository) {
                preferences.copy(
                    singleAction = if (preferences.singleAction.startsWith("custom:")) "attendance" else preferences.singleAction,
                    doubleAction = if (preferences.doubleAction.startsWith("custom:")) "study" else preferences.doubleAction,
                    longAction = if (preferences.longAction.startsWith("custom:")) "ai" else preferences.longAction,
                    autoCopyErrors = false,
                    copyDetailedErrors = false,
                    developerMode = false,
                )
            }
            // The in-memory value is replaced before saving, so a failed write still leaves
            // developer mode off for this run and only shows a message.
            repository.preferences = next
            RequestDiagnostics.configure(false, false)
            try {
                withContext(Dispatchers.IO) { repository.writePreferences(next) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                repository.tell("开发者功能已停用，但停用状态暂时无法保存")
            }
        }
    }
}
