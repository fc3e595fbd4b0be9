/*
 * An IOException whose flags, all false by default, mark authentication failure, required login or
 * empty identity.
 */
package cn.lorreza.lightxgbeta.data

import java.io.IOException

class CampusApiException(
    message: String,
    val authenticationFailed: Boolean = false,
    val requiresUserLogin: Boolean = false,
    val emptyIdentity: Boolean = false,
) : IOException(message)
