/*
 * Cancels the given learning client by suspending on its cancel call.
 */
package cn.lorreza.lightxgbeta.data

/** 取消学习通客户端。 */
internal suspend fun cancelLearningClient(client: LearningClient) {
    client.cancel()
}
