/*
 * Supplies the single AES key kept in the Android Keystore under a fixed alias, creating it lazily
 * on the first encryption. A lock shared by all instances serializes lookup and creation, so two
 * callers cannot generate competing keys. Decryption never creates a key, and Keystore failures
 * leave as KeyUnavailable.
 */
package cn.lorreza.lightxgbeta.data.security

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

/**
 * Android Keystore accessor. A new key is generated only while no ciphertext
 * exists yet.
 */
class AndroidKeyStoreAccess(
    private val hasExistingCiphertext: () -> Boolean,
) : SecretKeyAccess {
    override fun forEncryption(): SecretKey {
        synchronized(KEY_LOCK) {
            return withKeyStore { keyStore ->
                existingKey(keyStore) ?: run {
                    // A fresh key could not open records already sealed, so with ciphertext
                    // present and no key this fails instead.
                    if (hasExistingCiphertext()) throw SecureStorageException.KeyUnavailable()
                    val generator = KeyGenerator.getInstance(
                        KeyProperties.KEY_ALGORITHM_AES,
                        PROVIDER,
                    )
                    // Randomized encryption makes the Keystore pick each GCM nonce, which matches
                    // the cipher's parameterless init; no user authentication is needed to use the
                    // key.
                    generator.init(
                        KeyGenParameterSpec.Builder(
                            ALIAS,
                            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
                        )
                            .setKeySize(256)
                            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                            .setRandomizedEncryptionRequired(true)
                            .setUserAuthenticationRequired(false)
                            .build(),
                    )
                    generator.generateKey()
                }
            }
        }
    }

    override fun forDecryption(): SecretKey {
        synchronized(KEY_LOCK) {
            return withKeyStore { keyStore ->
                existingKey(keyStore) ?: throw SecureStorageException.KeyUnavailable()
            }
        }
    }

    private fun existingKey(keyStore: KeyStore): SecretKey? {
        if (!keyStore.containsAlias(ALIAS)) return null
        // An alias that holds something other than a secret key throws instead of returning null,
        // so forEncryption never generates over it.
        return keyStore.getKey(ALIAS, null) as? SecretKey ?: throw SecureStorageException.KeyUnavailable()
    }

    private fun <T> withKeyStore(action: (KeyStore) -> T): T =
        try {
            val keyStore = KeyStore.getInstance(PROVIDER).apply { load(null) }
            action(keyStore)
        } catch (unavailable: SecureStorageException.KeyUnavailable) {
            throw unavailable
        } catch (error: Exception) {
            throw SecureStorageException.KeyUnavailable(error)
        }

    private companion object {
        const val ALIAS: String = "lightxg.local_data.aes_gcm.v1"
        const val PROVIDER: String = "AndroidKeyStore"
        val KEY_LOCK = Any()
    }
}
