/*
 * A callable Boolean check that delegates to refreshRoundCurrent with the stored account, context
 * and epoch.
 */
package cn.lorreza.lightxgbeta.data

internal class RefreshRoundCurrentCheckAgain(
    private val account: LearningAccount,
    private val syncContext: LearningSyncContext,
    private val repository: LearningRepository,
    private val epoch: Long,
) : () -> Boolean {
    override fun invoke() = repository.refreshRoundCurrent(account, syncContext, epoch)
}
