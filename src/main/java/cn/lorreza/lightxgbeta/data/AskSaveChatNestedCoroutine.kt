/*
 * Saves the chat for one generation; the stream collector calls it during its checkpoints.
 */
package cn.lorreza.lightxgbeta.data

internal class AskSaveChatNestedCoroutine(
    private val repository: CampusRepository,
    private val generation: Long,
) {
    suspend fun run() {
        repository.saveChat(generation)
    }
}
