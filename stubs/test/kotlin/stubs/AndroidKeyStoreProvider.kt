/*
 * Stand-in for the device's AndroidKeyStore security provider, which Robolectric lacks: an
 * in-memory KeyStore and an RSA KeyPairGenerator that takes the KeyGenParameterSpec MainActivity
 * builds and keeps the pair under its alias. Runs and tests install it, as a device has it.
 */
package stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "in-memory AndroidKeyStore stand-in") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyPairGenerator.RSA", Generator::class.java.name)
    }

    companion object {
        private val pairs = ConcurrentHashMap<String, KeyPair>()

        fun install() {
            if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreProvider())
        }
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineContainsAlias(alias: String) = pairs.containsKey(alias)
        override fun engineGetKey(alias: String, password: CharArray?): Key? = pairs[alias]?.private
        override fun engineGetCertificate(alias: String): Certificate? = pairs[alias]?.let { SelfCertificate(it.public) }
        override fun engineGetCertificateChain(alias: String) = engineGetCertificate(alias)?.let { arrayOf(it) }
        /**
         * No creation date in this stub, unlike AndroidKeyStore, which gives the date the entry
         * was made.
         */
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineIsKeyEntry(alias: String) = engineContainsAlias(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineAliases(): java.util.Enumeration<String> = Collections.enumeration(pairs.keys)
        override fun engineSize() = pairs.size
        override fun engineDeleteEntry(alias: String) { pairs.remove(alias) }
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) = unsupported()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = unsupported()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = unsupported()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = unsupported()
        private fun unsupported(): Nothing = throw UnsupportedOperationException("AndroidKeyStore stand-in")
    }

    class Generator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("KeyGenParameterSpec required")
        /**
         * Only the key size and alias of the spec are read here. The Android provider also limits
         * the key to the spec's purposes, digests and paddings.
         */
        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) { spec = params as KeyGenParameterSpec }

        override fun generateKeyPair(): KeyPair {
            val spec = spec ?: throw IllegalStateException("not initialized")
            val generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign")
            // A spec without a key size gives -1, which the JDK generator rejects, while the
            // Android provider picks a default size.
            generator.initialize(spec.keySize)
            return generator.generateKeyPair().also { pairs[spec.keystoreAlias] = it }
        }
    }

    /** The self-signed certificate that the keystore keeps beside a pair; only its key is read. */
    private class SelfCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getPublicKey() = key
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(key: PublicKey) = throw UnsupportedOperationException()
        override fun verify(key: PublicKey, sigProvider: String) = throw UnsupportedOperationException()
        override fun toString() = "AndroidKeyStore certificate of $key"
    }
}
