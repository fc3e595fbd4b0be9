/*
 * Suspends on campus.refresh with only its third flag set true.
 */
package cn.lorreza.lightxgbeta.ui

import cn.lorreza.lightxgbeta.data.CampusRepository

private suspend fun refreshCampusFirst(campus: CampusRepository) = campus.refresh(false, false, true, false)
