/*
 * A callable check given to applyResult that reports whether the round at this epoch is still
 * current.
 */
package cn.lorreza.lightxgbeta.data

internal class RefreshRoundCurrentReadListsCheck(
    private val account: LearningAccount,
    private val syncContext: LearningSyncContext,
    private val repository: LearningRepository,
    private val epoch: Long,
) : () -> Boolean {
    override fun invoke() = repository.refreshRoundCurrent(account, syncContext, epoch)
}
