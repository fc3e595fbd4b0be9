/*
 * Turns the developer watermark on directly, but turns it off only after several checks: an
 * environment test on the IO dispatcher, a school identity query and a session verification. The
 * account binding taken before the checks must still match afterwards, and again inside the
 * update. The update then stores that binding as the suppression key. The developerChecking flag
 * blocks overlapping runs and is reset in finally.
 */
package cn.lorreza.lightxgbeta.data

import cn.lorreza.lightxgbeta.data.security.DeveloperPolicy
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun CampusRepository.applyDeveloperWatermark(enabled: Boolean) {
    // An empty binding turns the watermark back on.
    if (enabled) { update { it.copy(developerWatermarkSuppressedFor = "") }; return }
    if (developerChecking) return
    if (!canDisableDeveloperWatermark) { tell("非Admin"); return }
    developerChecking = true
    try {
        val account = learning.account
        val binding = DeveloperPolicy.binding(preferences, account)
        val configured = withContext(Dispatchers.IO) { watermarkEnvironmentSafe() }
        developerEnvironmentSafe = configured
        schoolAccess.query { it.identity("csm") }
        val verified = learning.verifyDeveloperSession()
        // The binding must still match after the checks above.
        if (!verified || !canDisableDeveloperWatermark || binding != DeveloperPolicy.binding(preferences, learning.account)) { tell("非Admin"); return }
        // The binding is checked again against the current state inside update, so a change made
        // since the earlier check leaves the state as it is; join waits for the write.
        update { current -> if (canDisableDeveloperWatermark && binding == DeveloperPolicy.binding(current, learning.account)) { current.copy(developerWatermarkSuppressedFor = binding) } else current }.join()
    } catch (error: CancellationException) {
        // Cancellation is rethrown so that it is not reported as a failed check.
        throw error
    } catch (_: Exception) {
        tell("非Admin")
    } finally {
        developerChecking = false
    }
}
