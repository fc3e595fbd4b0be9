package cn.lorreza.lightxgbeta.data

import cn.lorreza.lightxgbeta.launcher.AppIconManager
import kotlinx.coroutines.delay

/** Syncs the launcher icon once storage has loaded without error, then again at each night boundary while the weather icon is on. */
internal suspend fun CampusRepository.runAppIconSync() {
    if (!loaded || storageError.isNotBlank()) return
    syncAppIcon()
    // The flag is re-read after each wake-up; turning it off ends the loop after one more sync.
    while (preferences.weatherAppIcon) {
        delay(AppIconManager.millisUntilNightBoundary())
        syncAppIcon()
    }
}
