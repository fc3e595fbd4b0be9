/*
 * Suspending callback that takes an account, an observed timestamp and a transform, and returns an
 * account or null.
 */
package cn.lorreza.lightxgbeta.data

import cn.lorreza.lightxgbeta.domain.SchoolAccount

internal fun interface SchoolAccessSaveAccountRef {
    suspend operator fun invoke(
        account: SchoolAccount,
        observedUpdatedAt: Long,
        transform: (SchoolAccount) -> SchoolAccount,
    ): SchoolAccount?
}
