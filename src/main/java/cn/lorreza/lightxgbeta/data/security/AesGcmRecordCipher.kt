/*
 * Seals and opens byte records with AES-GCM using keys from SecretKeyAccess, packing a header, the
 * provider-chosen nonce and the ciphertext with tag into one array. Both directions feed the same
 * two AAD inputs in the same order, so a record opens only with the associatedData it was sealed
 * with. Key failures surface as KeyUnavailable, and other crypto failures on decrypt surface as
 * RecordUnreadable.
 */
package cn.lorreza.lightxgbeta.data.security

import java.security.GeneralSecurityException
import java.security.InvalidKeyException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec

/**
 * AES-GCM record format: magic | nonce | ciphertext+tag. The fixed magic and
 * the caller's associated data are authenticated as AAD.
 */
class AesGcmRecordCipher internal constructor(
    private val keys: SecretKeyAccess,
) : RecordCipher {
    override fun encrypt(plaintext: ByteArray, associatedData: ByteArray): ByteArray {
        return try {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            // No nonce is passed, so the provider generates one; the size check protects the fixed
            // offsets decrypt relies on.
            cipher.init(Cipher.ENCRYPT_MODE, keys.forEncryption())
            check(cipher.iv.size == NONCE_BYTES)
            cipher.updateAAD(MAGIC)
            cipher.updateAAD(associatedData)
            // A 10-byte plaintext yields 4 + 12 + 10 + 16 = 42 bytes.
            MAGIC + cipher.iv + cipher.doFinal(plaintext)
        } catch (error: InvalidKeyException) {
            throw SecureStorageException.KeyUnavailable(error)
        }
    }

    override fun decrypt(envelope: ByteArray, associatedData: ByteArray): ByteArray {
        // Anything under 32 bytes cannot hold header, nonce and tag, so it is rejected before a
        // key is fetched.
        if (
            envelope.size < MAGIC.size + NONCE_BYTES + TAG_BYTES ||
            !envelope.copyOfRange(0, MAGIC.size).contentEquals(MAGIC)
        ) {
            throw SecureStorageException.RecordUnreadable()
        }
        val key = keys.forDecryption()
        return try {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            val nonce = envelope.copyOfRange(MAGIC.size, MAGIC.size + NONCE_BYTES)
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BYTES * 8, nonce))
            cipher.updateAAD(MAGIC)
            cipher.updateAAD(associatedData)
            cipher.doFinal(envelope, MAGIC.size + NONCE_BYTES, envelope.size - MAGIC.size - NONCE_BYTES)
        } catch (error: InvalidKeyException) {
            throw SecureStorageException.KeyUnavailable(error)
        } catch (error: GeneralSecurityException) {
            // Authentication failure keeps no plaintext and uses one generic error.
            throw SecureStorageException.RecordUnreadable(error)
        }
    }

    private companion object {
        const val TRANSFORMATION: String = "AES/GCM/NoPadding"
        const val NONCE_BYTES: Int = 12
        const val TAG_BYTES: Int = 16
        val MAGIC: ByteArray = byteArrayOf('L'.code.toByte(), 'X'.code.toByte(), 'G'.code.toByte(), 1)
    }
}
