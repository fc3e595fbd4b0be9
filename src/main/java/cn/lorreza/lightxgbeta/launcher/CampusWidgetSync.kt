package cn.lorreza.lightxgbeta.launcher

import cn.lorreza.lightxgbeta.background.CampusJobs
import cn.lorreza.lightxgbeta.data.CampusRepository
import cn.lorreza.lightxgbeta.data.runAppIconSync

/**
 * Brings the home-screen widgets and the launcher icon in line with the repository. The caller
 * runs it under collectLatest, so a newer change cancels a sync that is still waiting.
 */
object CampusWidgetSync {
    private var weatherTick: Int? = null

    suspend fun sync(
        repository: CampusRepository,
        resumeTick: Int,
        ensureDynamicIcon: Boolean,
        autoRefreshWeather: Boolean,
        force: Boolean,
    ) {
        if (!repository.loaded || repository.storageError.isNotBlank()) return
        repository.updateWidgets()
        val preferences = repository.preferences
        // The weather icon needs fresh weather. Without force it is fetched at most once per
        // resume, so a failing fetch is not retried on every change.
        if (autoRefreshWeather && preferences.dynamicAppIcon && preferences.weatherAppIcon &&
            (force || (weatherTick != resumeTick && !AppIconManager.weatherReady(preferences, repository.weather)))
        ) {
            weatherTick = resumeTick
            CampusJobs.refreshWeather(repository)
        }
        if (ensureDynamicIcon) repository.runAppIconSync()
    }
}
