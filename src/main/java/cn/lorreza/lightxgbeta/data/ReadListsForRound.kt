/*
 * Reads lists for the selected courses through LearningApi.lists and skips groups already
 * completed, passing each chunk to applyReadList and each progress update to
 * reportReadListProgress on the main thread.
 */
package cn.lorreza.lightxgbeta.data

import cn.lorreza.lightxgbeta.domain.LearningCourseScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlin.jvm.internal.Ref

/** 读取已选课程的列表，跳过已完成的分组，并在主线程逐批写回结果与进度。 */
internal suspend fun LearningRepository.readListsForRound(
    client: Ref.ObjectRef<LearningClient>,
    selected: List<LearningCourse>,
    completedGroups: MutableSet<String>,
    account: LearningAccount,
    epoch: Long,
    selection: LearningCourseScope,
    expectedUid: String,
    browser: LearningLoginSession.Lease?,
    syncContext: LearningSyncContext,
): LearningResult {
    return LearningApi.lists(
        client = client.element,
        courses = selected,
        onChunk = {
            runBlocking(Dispatchers.Main.immediate) {
                applyReadList(account, client, it, completedGroups, epoch, selection, expectedUid, browser, syncContext)
            }
        },
        onProgress = { done, total ->
            runBlocking(Dispatchers.Main.immediate) {
                reportReadListProgress(done, total, account, syncContext, epoch)
            }
        },
        alreadyRead = completedGroups.toSet(),
    )
}
