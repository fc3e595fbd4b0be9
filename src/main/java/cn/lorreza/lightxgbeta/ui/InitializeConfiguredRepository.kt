/*
 * Suspending helper that hands repository setup to initializeConfigured.
 */
package cn.lorreza.lightxgbeta.ui

import cn.lorreza.lightxgbeta.data.CampusRepository

internal suspend fun initializeRepository(repo: CampusRepository) {
    repo.initializeConfigured()
}
