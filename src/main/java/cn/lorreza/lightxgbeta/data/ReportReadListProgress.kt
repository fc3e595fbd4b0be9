/*
 * Shows "done / total" sync progress in the status, but only while the round is still current.
 */
package cn.lorreza.lightxgbeta.data

internal suspend fun LearningRepository.reportReadListProgress(
    done: Int,
    total: Int,
    account: LearningAccount,
    syncContext: LearningSyncContext,
    epoch: Long,
) {
    if (refreshRoundCurrent(account, syncContext, epoch)) {
        syncStatus = "后台同步课程 $done / $total · 历史课程已跳过"
    }
}
