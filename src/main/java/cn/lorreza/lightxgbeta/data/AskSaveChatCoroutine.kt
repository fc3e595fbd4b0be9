/*
 * Saves the chat for one chat generation through the repository.
 */
package cn.lorreza.lightxgbeta.data

private class AskSaveChatCoroutine(
    private val repository: CampusRepository,
    private val generation: Long,
) {
    suspend fun run() {
        repository.saveChat(generation)
    }
}
