/*
 * Queries weather with the AMap key and city code from the preferences.
 */
package cn.lorreza.lightxgbeta.data

import cn.lorreza.lightxgbeta.domain.Preferences

private suspend fun fetchWeather(prefs: Preferences) = WeatherApi.query(prefs.amapKey, prefs.cityCode)
