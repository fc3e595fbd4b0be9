/*
 * Runs a block and rethrows cancellation, but turns any other exception into a storage error
 * message.
 */
package cn.lorreza.lightxgbeta.data

import java.util.concurrent.CancellationException

/** 执行任务；取消照常抛出，其余异常只提示数据暂时无法保存。 */
internal suspend fun LearningRepository.launchGuarded(block: suspend () -> Unit) {
    try {
        block()
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (_: Exception) {
        error = "学习通本机数据暂时无法保存，请稍后重试"
    }
}
