/*
 * Describes one school login account with its credentials, session data and login retry
 * bookkeeping; the id defaults to a fresh random UUID for each instance.
 */
package cn.lorreza.lightxgbeta.domain

import java.util.UUID

data class SchoolAccount(
    val id: String = UUID.randomUUID().toString(),
    val username: String,
    val password: String,
    val cookie: String = "",
    val authenticated: Boolean = false,
    val identityDigest: String = "",
    val sessionCookies: String = "",
    val autoLoginEnabled: Boolean = false,
    val loginBlocked: Boolean = false,
    val sessionIssuedAt: Long = 0L,
    val nextLoginAttemptAt: Long = 0L,
    val loginFailures: Int = 0
) {
    /**
     * Example: an unauthenticated account with auto-login on and password "x" can sync, but a
     * loginBlocked account never can, whatever its other fields.
     */
    val canSync: Boolean
        get() = !loginBlocked && (authenticated || (autoLoginEnabled && password.isNotBlank()))
}
