/*
 * Returns DeveloperPolicy.environmentSafe() as is, with no further checks.
 */
package cn.lorreza.lightxgbeta.data

import cn.lorreza.lightxgbeta.data.security.DeveloperPolicy

internal suspend fun checkDeveloperEnvironment(): Boolean =
    DeveloperPolicy.environmentSafe()
