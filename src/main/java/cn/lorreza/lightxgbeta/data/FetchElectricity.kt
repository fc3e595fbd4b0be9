/*
 * Queries electricity for the saved dorm; a null dorm throws NullPointerException.
 */
package cn.lorreza.lightxgbeta.data

import cn.lorreza.lightxgbeta.domain.Preferences

private suspend fun fetchElectricity(prefs: Preferences) = ElectricityApi.query(prefs.dorm!!)
