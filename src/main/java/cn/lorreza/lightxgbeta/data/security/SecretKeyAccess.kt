/*
 * Supplies secret keys, with separate calls for encrypting and for decrypting.
 */
package cn.lorreza.lightxgbeta.data.security

import javax.crypto.SecretKey

internal interface SecretKeyAccess {
  fun forEncryption(): SecretKey

  fun forDecryption(): SecretKey
}
