/*
 * Applies one chunk of list results for a sync round after checking identity and that the round is
 * still current, then records the covered groups and saves a checkpoint.
 */
package cn.lorreza.lightxgbeta.data

import cn.lorreza.lightxgbeta.domain.LearningCourseScope
import kotlin.jvm.internal.Ref

/** 确认身份与轮次后写入部分结果，并记录已完成的分组。 */
internal suspend fun LearningRepository.applyReadList(
    account: LearningAccount,
    client: Ref.ObjectRef<LearningClient>,
    partial: LearningResult,
    completedGroups: MutableSet<String>,
    epoch: Long,
    selection: LearningCourseScope,
    expectedUid: String,
    browser: LearningLoginSession.Lease?,
    syncContext: LearningSyncContext,
) {
    refreshRoundCheckIdentity(expectedUid, browser)
    // When the round is stale, this returns before anything is applied, recorded or checkpointed.
    if (!refreshRoundCurrent(account, syncContext, epoch)) return
    applyResult(account.id, client.element, partial, RefreshRoundCurrentReadListsCheck(account, syncContext, this, epoch))
    completedGroups += partial.covered
    // The checkpoint keeps a copy made with toSet, so groups added by later chunks don't change
    // it.
    checkpoint = LearningRepository.SyncCheckpoint(account.id, epoch, selection, completedGroups.toSet())
}
