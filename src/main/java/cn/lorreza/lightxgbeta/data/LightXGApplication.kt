/*
 * Application subclass that owns one lazily built CampusRepository and installs app-wide helpers
 * at startup, then re-syncs the app icon on configuration changes once the repository is usable.
 */
package cn.lorreza.lightxgbeta.data

import android.app.Application
import android.content.res.Configuration
import cn.lorreza.lightxgbeta.launcher.AppIconManager
import cn.lorreza.lightxgbeta.ui.DeveloperWatermark
import cn.lorreza.lightxgbeta.update.AnnouncementStore
import cn.lorreza.lightxgbeta.update.MandatoryUpdates

class LightXGApplication : Application() {
    val repository: CampusRepository by lazy { CampusRepository(this) }

    override fun onCreate() {
        super.onCreate()
        AppIconManager.install(this)
        MandatoryUpdates.initialize(this)
        AnnouncementStore.initialize(this)
        RequestDiagnostics.install(this)
        DeveloperWatermark.install(this, repository)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Icon sync is skipped until the repository has loaded and reports no storage error.
        if (repository.loaded && repository.storageError.isBlank()) repository.syncAppIcon()
    }
}
