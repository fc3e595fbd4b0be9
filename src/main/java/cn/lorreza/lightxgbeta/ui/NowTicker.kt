/*
 * Keeps the shared time current until the calling coroutine is cancelled.
 */
package cn.lorreza.lightxgbeta.ui

import androidx.compose.runtime.MutableState
import java.time.LocalDateTime
import kotlinx.coroutines.delay

suspend fun nowTicker(now: MutableState<LocalDateTime>) {
        // 每 20 秒刷新一次当前时间。
        while (true) {
            // Set before the first delay, so the value is fresh at once.
            now.value = LocalDateTime.now()
            delay(20_000)
        }
}
