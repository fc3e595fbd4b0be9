/*
 * Cancels the client used to verify a session by calling its cancel.
 */
package cn.lorreza.lightxgbeta.data

/** 取消用于验证会话的客户端。 */
internal suspend fun cancelVerificationClient(client: LearningClient) {
    client.cancel()
}
