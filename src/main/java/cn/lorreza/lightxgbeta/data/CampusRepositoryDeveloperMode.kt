/*
 * Switches developer mode for the campus repository: disabling writes the flag straight away,
 * while enabling first checks the device environment on the IO dispatcher, then the school login,
 * then runs an identity query, and sets the flag only if the active account did not change
 * meanwhile. The developerChecking flag is cleared in finally and makes overlapping enable calls
 * return early.
 */
package cn.lorreza.lightxgbeta.data

import cn.lorreza.lightxgbeta.data.security.DeveloperPolicy
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun CampusRepository.applyDeveloperMode(enabled: Boolean) {
    if (!enabled) {
        update { it.copy(developerMode = false) }.join()
        return
    }
    if (developerChecking) return
    developerChecking = true
    try {
        developerEnvironmentSafe = withContext(Dispatchers.IO) { DeveloperPolicy.environmentSafe() }
        if (!developerEnvironmentSafe) {
            tell("设备存在 Root 风险，无法开启开发者模式")
            return
        }
        val ready = DeveloperPolicy.schoolReady(preferences)
        if (!ready) {
            tell("请先登录数字信工账户")
            return
        }
        val expected = preferences.activeAccount
        schoolAccess.query { it.identity("csm") }
        // The active account may have changed while the identity query was running.
        if (preferences.activeAccount == expected && canUseDeveloperMode) {
            update(
                {
                    it.copy(
                        developerMode = true,
                    )
                },
            ) { tell("你已开启开发者模式") }.join()
        }
    } catch (error: CancellationException) {
        // Rethrown so that cancellation is not reported as a login failure by the handler below.
        throw error
    } catch (error: Exception) {
        tell("数字信工登录状态无法确认，请先重新登录")
    } finally {
        developerChecking = false
    }
}
