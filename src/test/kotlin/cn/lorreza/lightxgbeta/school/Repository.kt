package cn.lorreza.lightxgbeta.school

import android.os.Looper
import cn.lorreza.lightxgbeta.data.CampusRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** Runs the main looper (where the repository's scope lives) until [until] holds, for at most 20 s. */
internal fun pump(until: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 20_000
    while (!until()) {
        shadowOf(Looper.getMainLooper()).idle()
        check(System.currentTimeMillis() < deadline) { "timed out" }
        Thread.sleep(5)
    }
}

internal fun Job.done() = pump { isCompleted }

/** Runs [block] in the repository's own scope and returns its result, or the exception it threw. */
internal fun <T> CampusRepository.run(block: suspend () -> T): Result<T> {
    val deferred = scope.async { runCatching { block() } }
    pump { deferred.isCompleted }
    return runBlocking { deferred.await() }
}
