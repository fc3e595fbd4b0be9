/*
 * Deletes an account's stored items and reminder jobs together in one store transaction.
 */
package cn.lorreza.lightxgbeta.data

/** 在一个事务中删除账号的本机条目和提醒任务。 */
internal suspend fun LearningRepository.removeStoredItems(id: String) {
    store().transaction {
        store().deleteFamily("chaoxing", "items:$id")
        store().deleteFamily("jobs", "learning-reminder:$id")
    }
}
