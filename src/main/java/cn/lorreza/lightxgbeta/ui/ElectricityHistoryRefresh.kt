/*
 * Asks the repository to refresh electricity history, passing true as its flag.
 */
package cn.lorreza.lightxgbeta.ui

import cn.lorreza.lightxgbeta.data.CampusRepository

internal suspend fun refreshHistory(repository: CampusRepository) {
    repository.refreshElectricityHistory(true)
}
