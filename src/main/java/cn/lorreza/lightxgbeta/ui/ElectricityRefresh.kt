package cn.lorreza.lightxgbeta.ui

import cn.lorreza.lightxgbeta.data.CampusRepository

/** Refreshes the repository first, then forces a refresh of the electricity history. */
suspend fun refreshElectricity(repo: CampusRepository) {
    // Runs in sequence: the forced history refresh starts only after refresh(false) returns.
    repo.refresh(false)
    repo.refreshElectricityHistory(true)
}
