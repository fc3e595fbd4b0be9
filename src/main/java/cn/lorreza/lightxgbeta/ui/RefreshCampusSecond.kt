/*
 * Suspends on campus.refresh with only its first flag set true.
 */
package cn.lorreza.lightxgbeta.ui

import cn.lorreza.lightxgbeta.data.CampusRepository

private suspend fun refreshCampusSecond(campus: CampusRepository) = campus.refresh(true, false, false, false)
