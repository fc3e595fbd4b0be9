// Stand-in for the Android Keystore (a device service the JVM lacks): a plain JCA provider named "AndroidKeyStore" with
// a KeyStore "AndroidKeyStore" and a KeyGenerator "AES" that takes android.security.keystore.KeyGenParameterSpec
// and keeps the generated key (a SecretKeySpec the JDK's AES/GCM accepts) in memory under the spec's alias, as the
// device keystore does. Registered once per JVM by register(), so data/security/AndroidKeyStoreAccess runs unchanged.
package stubs

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "stubs: in-memory Android Keystore stand-in") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = created[alias]?.let(::Date)
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key as? SecretKey ?: throw java.security.KeyStoreException("only secret keys are kept")
            created[alias] = System.currentTimeMillis()
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) {
            throw UnsupportedOperationException("encoded keys are not imported")
        }
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) {
            throw UnsupportedOperationException("certificates are not kept")
        }
        override fun engineDeleteEntry(alias: String) { keys.remove(alias); created.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)
        override fun engineSize(): Int = keys.size
        override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        /**
         * The real Android Keystore refuses to be written to a stream and throws
         * UnsupportedOperationException; this stub does nothing.
         */
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) {
            require(stream == null) { "AndroidKeyStore loads with null only" }
        }
    }

    class AesGenerator : KeyGeneratorSpi() {
        private var alias: String? = null
        private var size = 256
        private var random: SecureRandom = SecureRandom()

        override fun engineInit(random: SecureRandom?) {
            throw java.security.InvalidParameterException("AndroidKeyStore needs a KeyGenParameterSpec")
        }

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            // Read through reflection: each Robolectric sandbox has its own copy of the android class.
            if (params == null || params.javaClass.name != "android.security.keystore.KeyGenParameterSpec")
                throw java.security.InvalidAlgorithmParameterException("AndroidKeyStore needs a KeyGenParameterSpec")
            alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
            val requested = params.javaClass.getMethod("getKeySize").invoke(params) as Int
            // When no size is requested this stub makes 256-bit keys, while the real keystore's
            // AES generator defaults to 128.
            size = if (requested < 0) 256 else requested
            if (size !in setOf(128, 192, 256)) throw java.security.InvalidAlgorithmParameterException("AES key size $size")
            random?.let { this.random = it }
        }

        override fun engineInit(keysize: Int, random: SecureRandom?) {
            throw java.security.InvalidParameterException("AndroidKeyStore needs a KeyGenParameterSpec")
        }

        override fun engineGenerateKey(): SecretKey {
            val name = alias ?: throw IllegalStateException("not initialized")
            // Only alias and size are taken from the spec. The real keystore also enforces the
            // spec's purposes and block modes, and keeps key bytes non-exportable, whereas this
            // SecretKeySpec exposes them.
            val key = SecretKeySpec(ByteArray(size / 8).also(random::nextBytes), "AES")
            keys[name] = key
            created[name] = System.currentTimeMillis()
            return key
        }
    }

    companion object {
        private val keys = ConcurrentHashMap<String, SecretKey>()
        private val created = ConcurrentHashMap<String, Long>()

        /** Adds the provider once per JVM; later calls, from any class loader, find it already there. */
        @JvmStatic
        fun register() {
            synchronized(System.getProperties()) {
                if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreProvider())
            }
        }
    }
}
