/*
 * Once the repository has loaded with no storage error, sends missed reminders and then
 * reschedules background work, in that order.
 */
package cn.lorreza.lightxgbeta.ui

import android.content.Context
import cn.lorreza.lightxgbeta.background.CampusScheduler
import cn.lorreza.lightxgbeta.background.LearningReminders
import cn.lorreza.lightxgbeta.data.CampusRepository

suspend fun reminderScheduling(repo: CampusRepository, context: Context) {
        // 先补发错过的提醒，完成后再重新编排后台任务。
        if (repo.loaded && repo.storageError.isBlank()) {
            LearningReminders.catchUp(repo)
            CampusScheduler.schedule(context, repo)
        }
}
