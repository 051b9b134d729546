// A stand-in for the device's AndroidKeyStore: a JCA provider named "AndroidKeyStore" that keeps
// secret keys in memory by alias. Robolectric has no such provider, so the tests' setup, the
// console and the host call StubKeyStore.install(), as the device's runtime installs the real one.
// It serves what the app uses: KeyStore.getInstance("AndroidKeyStore") (load, getKey) and
// KeyGenerator.getInstance("AES", "AndroidKeyStore") initialised with a KeyGenParameterSpec.
package ru.weldaro.stubs

import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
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

/**
 * An in-memory provider named AndroidKeyStore whose keystore and AES generator share one static
 * alias map, so a generated key is then returned by getKey.
 */
class StubKeyStore : Provider(NAME, "1.0", "In-memory stand-in for the AndroidKeyStore") {
    init {
        put("KeyStore.$NAME", Store::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) {
            keys[alias] = key as? SecretKey ?: throw UnsupportedOperationException("secret keys only")
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) =
            throw UnsupportedOperationException("secret keys only")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException("secret keys only")
        override fun engineDeleteEntry(alias: String) {
            keys.remove(alias)
        }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineGetCreationDate(alias: String): Date? = if (keys.containsKey(alias)) Date() else null
    }

    class AesGenerator : KeyGeneratorSpi() {
        private var alias: String? = null
        private var bits = 128

        // The spec is read by its getters' names: under Robolectric, KeyGenParameterSpec may come
        // from another class loader (the sandbox's) than this class.
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            val spec = params ?: throw InvalidAlgorithmParameterException("KeyGenParameterSpec required")
            val getter = { name: String -> runCatching { spec.javaClass.getMethod(name).invoke(spec) }.getOrNull() }
            alias = getter("getKeystoreAlias") as? String
                ?: throw InvalidAlgorithmParameterException("KeyGenParameterSpec required")
            // Only alias and size are read; the device also enforces the spec's purposes and block
            // modes.
            bits = (getter("getKeySize") as? Int)?.takeIf { it > 0 } ?: 128
        }
        override fun engineInit(random: SecureRandom?) =
            throw UnsupportedOperationException("AndroidKeyStore needs a KeyGenParameterSpec")
        override fun engineInit(keysize: Int, random: SecureRandom?) =
            throw UnsupportedOperationException("AndroidKeyStore needs a KeyGenParameterSpec")

        override fun engineGenerateKey(): SecretKey {
            val name = checkNotNull(alias) { "KeyGenerator not initialised with a KeyGenParameterSpec" }
            val bytes = ByteArray(bits / 8).also { SecureRandom().nextBytes(it) }
            // Unlike the device, this key's getEncoded gives its raw bytes, not null, and it lasts
            // only as long as the process.
            return SecretKeySpec(bytes, "AES").also { keys[name] = it }
        }
    }

    companion object {
        private const val NAME = "AndroidKeyStore"
        private val keys = ConcurrentHashMap<String, SecretKey>()

        fun install() {
            if (Security.getProvider(NAME) == null) Security.addProvider(StubKeyStore())
        }
    }
}
