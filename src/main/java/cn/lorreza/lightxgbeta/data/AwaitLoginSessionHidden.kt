/*
 * Suspends, polling every 50 ms, until the login browser is no longer visible.
 */
package cn.lorreza.lightxgbeta.data

import kotlinx.coroutines.delay

/** 等待登录浏览器不再显示。 */
internal suspend fun awaitLoginSessionHidden() {
    while (LearningLoginSession.visible) delay(50L)
}
