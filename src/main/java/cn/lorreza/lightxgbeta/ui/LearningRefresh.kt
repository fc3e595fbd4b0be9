/*
 * Suspends until the repository refresh finishes; its failures reach the caller.
 */
package cn.lorreza.lightxgbeta.ui

import cn.lorreza.lightxgbeta.data.LearningRepository

suspend fun refreshLearning(
    repository: LearningRepository
) {
    repository.refresh()
}
