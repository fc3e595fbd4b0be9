/*
 * A no-argument Boolean check that asks the repository whether this account's round at the given
 * epoch is still current.
 */
package cn.lorreza.lightxgbeta.data

internal class RefreshRoundCurrentCheck(
    private val account: LearningAccount,
    private val syncContext: LearningSyncContext,
    private val repository: LearningRepository,
    private val epoch: Long,
) : () -> Boolean {
    override fun invoke() = repository.refreshRoundCurrent(account, syncContext, epoch)
}
