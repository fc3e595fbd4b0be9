/*
 * Splits secure-storage failures into two kinds, a record that fails authentication and a missing
 * device key, each with an optional cause.
 */
package cn.lorreza.lightxgbeta.data.security

sealed class SecureStorageException(message: String, cause: Throwable? = null) :
  Exception(message, cause) {
  class RecordUnreadable(cause: Throwable? = null) :
    SecureStorageException("The encrypted record cannot be authenticated.", cause)

  class KeyUnavailable(cause: Throwable? = null) :
    SecureStorageException("The device storage key is unavailable.", cause)
}
