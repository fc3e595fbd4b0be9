/*
 * Encrypts and decrypts record bytes, binding each envelope to associated data.
 */
package cn.lorreza.lightxgbeta.data.security

interface RecordCipher {
  fun encrypt(plaintext: ByteArray, associatedData: ByteArray): ByteArray

  fun decrypt(envelope: ByteArray, associatedData: ByteArray): ByteArray
}
