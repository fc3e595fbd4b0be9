/*
 * Wraps one call to DeveloperPolicy.environmentSafe and returns its Boolean result.
 */
package cn.lorreza.lightxgbeta.data

import cn.lorreza.lightxgbeta.data.security.DeveloperPolicy

private class SetDeveloperModeCheck {
    fun invokeSuspend(): Boolean = DeveloperPolicy.environmentSafe()
}
