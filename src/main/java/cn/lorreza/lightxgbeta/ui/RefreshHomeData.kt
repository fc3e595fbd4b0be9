/*
 * Chooses which sources a home refresh syncs, then calls repo.refresh once. Without a custom home,
 * only school sync is decided. With one, each source needs its module shown plus its prerequisite.
 */
package cn.lorreza.lightxgbeta.ui

import cn.lorreza.lightxgbeta.data.CampusRepository
import cn.lorreza.lightxgbeta.domain.HomeModule

private suspend fun refreshHomeData(repo: CampusRepository) {
        val p = repo.preferences
        // True only if the active account is in the list and can sync; course refresh also depends
        // on it.
        val hasSchoolSync = p.accounts.any { it.id == p.activeAccount && it.canSync }
        if (!p.customHomeEnabled) {
            repo.refresh(syncSchool = hasSchoolSync)
            return
        }
        val modules = p.homeModules
        val hasCourseModule = modules.contains(HomeModule.COURSES) && hasSchoolSync
        val hasElectricModule =
            p.dorm != null && modules.any { it == HomeModule.ELECTRICITY || it == HomeModule.MONTHLY }
        val hasWeatherModule = modules.contains(HomeModule.WEATHER) && p.amapKey.isNotBlank()
        val hasLearnModule =
            modules.contains(HomeModule.LEARNING) &&
                repo.learning.account != null &&
                repo.learningLoginAvailable
        // With all four flags false, a message is reported and no refresh runs.
        if (!hasCourseModule && !hasElectricModule && !hasWeatherModule && !hasLearnModule) {
            repo.tell("当前首页没有可刷新的数据模块")
            return
        }
        repo.refresh(
            syncSchool = hasCourseModule,
            syncElectric = hasElectricModule,
            syncWeather = hasWeatherModule,
            syncLearn = hasLearnModule,
        )
    }
