/*
 * Calls the repository's store() on every invoke instead of holding one storage instance.
 */
package cn.lorreza.lightxgbeta.data

internal class LearningStoreProvider(
    private val repository: CampusRepository,
) : () -> CampusStorage {
    override fun invoke(): CampusStorage = repository.store()
}
