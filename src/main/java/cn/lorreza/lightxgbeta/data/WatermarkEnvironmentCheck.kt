/*
 * Delegates to DeveloperPolicy.environmentSafe and returns its result unchanged.
 */
package cn.lorreza.lightxgbeta.data

import cn.lorreza.lightxgbeta.data.security.DeveloperPolicy

fun watermarkEnvironmentSafe() = DeveloperPolicy.environmentSafe()
