/*
 * Runs the learning reminder catch-up and then schedules background work, but only when the
 * repository is loaded and has no storage error.
 */
package cn.lorreza.lightxgbeta.data

import cn.lorreza.lightxgbeta.background.CampusScheduler
import cn.lorreza.lightxgbeta.background.LearningReminders

private suspend fun CampusRepository.scheduleLearning() {
    if (loaded && storageError.isBlank()) {
        LearningReminders.catchUp(this)
        CampusScheduler.schedule(context, this)
    }
}
