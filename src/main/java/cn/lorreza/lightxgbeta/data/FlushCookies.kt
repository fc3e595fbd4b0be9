/*
 * Runs the lease check before persisting the session's cookie store.
 */
package cn.lorreza.lightxgbeta.data

internal suspend fun flushCookies(lease: LearningLoginSession.Lease) {
    lease.check()
    LearningLoginSession.cookies.flush()
}
