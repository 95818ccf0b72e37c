// Stand-in for Android's "AndroidKeyStore" JCA provider, which Robolectric does not have. Keys live
// in memory for the life of the process; the key pair generator takes the KeyGenParameterSpec's
// alias and curve. The tests and the start run register it with install().
package stubs.keystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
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
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap

class AndroidKeyStoreProvider : Provider(NAME, "1.0", "Stand-in for Android's key store") {
    init {
        put("KeyStore.$NAME", Store::class.java.name)
        // Only EC key pairs can be generated; Android's key store also generates RSA keys.
        put("KeyPairGenerator.EC", Generator::class.java.name)
    }

    class Generator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun initialize(keysize: Int, random: SecureRandom?) =
            throw InvalidAlgorithmParameterException("KeyGenParameterSpec required")

        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("KeyGenParameterSpec required")
        }

        /**
         * Purposes, digests and user-authentication settings in the spec are not enforced on the
         * key, as Android would enforce them.
         */
        override fun generateKeyPair(): KeyPair {
            val spec = spec ?: throw IllegalStateException("not initialised")
            // Inside Robolectric "EC" comes from Conscrypt, which handles 256-bit curves.
            return KeyPairGenerator.getInstance("EC").apply {
                initialize(spec.algorithmParameterSpec ?: ECGenParameterSpec("secp256r1"))
            }.generateKeyPair().also { entries[spec.keystoreAlias] = it }
        }
    }

    class Store : KeyStoreSpi() {
        /**
         * The private key is an ordinary software key whose encoded bytes can be read; Android's
         * key store never exports private key material.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.private
        override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.let { PublicKeyCertificate(it.public) }
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = engineGetCertificate(alias)?.let { arrayOf(it) }
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) {
            entries.remove(alias)
        }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = entries.containsKey(alias)
        override fun engineSize(): Int = entries.size
        override fun engineIsKeyEntry(alias: String): Boolean = entries.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    /** Carries the public key the way Android's key store hands it out, inside a certificate. */
    private class PublicKeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        /**
         * Gives the public key's encoding, not a certificate's; Android hands out a self-signed
         * X.509 certificate.
         */
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(key: PublicKey) = throw UnsupportedOperationException()
        override fun verify(key: PublicKey, sigProvider: String) = throw UnsupportedOperationException()
        override fun toString(): String = "Stand-in certificate for ${key.algorithm} key"
        override fun getPublicKey(): PublicKey = key
    }

    companion object {
        const val NAME = "AndroidKeyStore"
        private val entries = ConcurrentHashMap<String, KeyPair>()

        @JvmStatic
        fun install() {
            if (Security.getProvider(NAME) == null) Security.addProvider(AndroidKeyStoreProvider())
        }
    }
}
