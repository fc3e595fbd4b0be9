/*
 * Idles the client's login browser and wraps any failure in a Result; returns null when there is
 * no browser.
 */
package cn.lorreza.lightxgbeta.data

import kotlin.jvm.internal.Ref

/** 让客户端的登录浏览器进入闲置状态；没有浏览器时返回 null。 */
internal suspend fun idleLearningBrowser(client: Ref.ObjectRef<LearningClient>): Result<Unit>? {
    return client.element.browser?.let { browser -> runCatching { LearningLoginSession.idle(browser) } }
}
