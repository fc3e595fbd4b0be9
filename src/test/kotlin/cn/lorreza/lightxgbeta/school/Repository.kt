package cn.lorreza.lightxgbeta.school

import cn.lorreza.lightxgbeta.TestHost.pump
import cn.lorreza.lightxgbeta.data.CampusRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

internal fun Job.done() = pump { isCompleted }

/** Runs [block] in the repository's own scope and returns its result, or the exception it threw. */
internal fun <T> CampusRepository.run(block: suspend () -> T): Result<T> {
    val deferred = scope.async { runCatching { block() } }
    pump { deferred.isCompleted }
    return runBlocking { deferred.await() }
}
