// Stand-in for the phone's Android Keystore (a device part), used by the tests and the start only.
// A plain JCA provider named "AndroidKeyStore" whose keys live in software, in memory: KeyStore
// (load, containsAlias, getKey, getEntry, getCertificate, deleteEntry), KeyGenerator "AES" and
// KeyPairGenerator "EC" initialised with a KeyGenParameterSpec. It protects nothing.
package stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.PrivateKey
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
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

object AndroidKeyStoreStandIn {
    private const val NAME = "AndroidKeyStore"

    /** Installs a fresh, empty key store; call before each test or at the start. */
    fun install() {
        Security.removeProvider(NAME)
        entries.clear()
        Security.addProvider(StandInProvider())
    }

    fun uninstall() {
        Security.removeProvider(NAME)
        entries.clear()
    }

    /**
     * Keys live in this map, which install clears, and the password is ignored, whereas the
     * platform's keystore keeps its keys across restarts.
     */
    internal val entries: MutableMap<String, Entry> = Collections.synchronizedMap(mutableMapOf())

    internal class Entry(val key: Key, val publicKey: PublicKey?)

    /** A certificate that carries only the public key, as getCertificate(alias).publicKey needs. */
    internal class PublicKeyCertificate(private val key: PublicKey) : Certificate("SOFTWARE") {
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(key: PublicKey?) = Unit
        override fun verify(key: PublicKey?, sigProvider: String?) = Unit
        override fun toString(): String = "PublicKeyCertificate(${key.algorithm})"
        override fun getPublicKey(): PublicKey = key
    }

    private class StandInProvider : Provider(NAME, "1.0", "Software stand-in for the Android Keystore") {
        init {
            put("KeyStore.$NAME", StandInKeyStore::class.java.name)
            put("KeyGenerator.AES", StandInAesKeyGenerator::class.java.name)
            put("KeyPairGenerator.EC", StandInEcKeyPairGenerator::class.java.name)
        }
    }

    class StandInKeyStore : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.key
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
            engineGetCertificate(alias)?.let { arrayOf(it) }
        override fun engineGetCertificate(alias: String): Certificate? =
            entries[alias]?.publicKey?.let { PublicKeyCertificate(it) }
        /**
         * Gives the current time on every call, not the time the entry was made as the platform
         * does.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (alias in entries) Date() else null
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? {
            val entry = entries[alias] ?: return null
            return when (val key = entry.key) {
                is SecretKey -> KeyStore.SecretKeyEntry(key)
                is PrivateKey -> KeyStore.PrivateKeyEntry(key, engineGetCertificateChain(alias))
                else -> null
            }
        }
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            entries[alias] = Entry(key, chain?.firstOrNull()?.publicKey)
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        /**
         * Throws, while the platform's keystore accepts trusted certificate entries.
         */
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) {
            entries.remove(alias)
        }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = alias in entries
        override fun engineSize(): Int = entries.size
        override fun engineIsKeyEntry(alias: String): Boolean = alias in entries
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? =
            entries.entries.firstOrNull { it.value.publicKey == cert.publicKey }?.key
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    class StandInAesKeyGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("KeyGenParameterSpec required")
        /**
         * Only the alias, key size and curve of the spec are used, so purposes, block modes,
         * paddings and user-authentication rules are not enforced on the key as on the platform.
         */
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("KeyGenParameterSpec required")
        override fun engineGenerateKey(): SecretKey {
            val parameters = checkNotNull(spec)
            val generator = KeyGenerator.getInstance("AES")
            generator.init(if (parameters.keySize > 0) parameters.keySize else 256)
            return generator.generateKey().also { entries[parameters.keystoreAlias] = Entry(it, null) }
        }
    }

    class StandInEcKeyPairGenerator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("KeyGenParameterSpec required")
        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }
        override fun generateKeyPair(): KeyPair {
            val parameters = checkNotNull(spec)
            val generator = KeyPairGenerator.getInstance("EC")
            generator.initialize(parameters.algorithmParameterSpec ?: ECGenParameterSpec("secp256r1"))
            return generator.generateKeyPair().also {
                entries[parameters.keystoreAlias] = Entry(it.private, it.public)
            }
        }
    }
}
