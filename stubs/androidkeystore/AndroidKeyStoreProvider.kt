// Stand-in for the Android Keystore, a device part Robolectric lacks: a JCA provider named
// "AndroidKeyStore" with a KeyStore of secret keys kept in memory for the life of the process, and
// a KeyGenerator for AES that takes a KeyGenParameterSpec, and a SecretKeyFactory that describes a
// key as KeyInfo. There is no secure hardware: a request for StrongBox fails as it does on a phone
// without one, and keys are plain software keys.
package androidkeystore

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.InvalidKeySpecException
import java.security.spec.KeySpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactorySpi
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreProvider : Provider(NAME, "1.0", "in-memory stand-in for the Android Keystore") {

    private val secretKeys = ConcurrentHashMap<String, SecretKey>()
    private val specs = ConcurrentHashMap<String, KeyGenParameterSpec>()

    init {
        putService(Service(this, "KeyStore", NAME, Store::class.java.name, null, null))
        putService(Service(this, "KeyGenerator", "AES", AesGenerator::class.java.name, null, null))
        putService(Service(this, "SecretKeyFactory", "AES", KeyInfoFactory::class.java.name, null, null))
    }

    /** A service made for this provider instance, so its keys are this instance's keys. */
    private inner class Service(
        provider: Provider, type: String, algorithm: String, className: String,
        aliases: List<String>?, attributes: Map<String, String>?,
    ) : Provider.Service(provider, type, algorithm, className, aliases, attributes) {
        override fun newInstance(constructorParameter: Any?): Any = when (type) {
            "KeyStore" -> Store(secretKeys)
            "KeyGenerator" -> AesGenerator(secretKeys, specs)
            else -> KeyInfoFactory(secretKeys, specs)
        }
    }

    class Store(private val keys: MutableMap<String, SecretKey>) : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            keys[alias]?.let { KeyStore.SecretKeyEntry(it) }
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificateAlias(cert: Certificate?): String? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("keys are made by the KeyGenerator")
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("keys are made by the KeyGenerator")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
    }

    class AesGenerator(
        private val keys: MutableMap<String, SecretKey>,
        private val specs: MutableMap<String, KeyGenParameterSpec>,
    ) : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random = SecureRandom()

        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
            random?.let { this.random = it }
        }

        override fun engineGenerateKey(): SecretKey {
            val spec = checkNotNull(spec) { "KeyGenerator not initialised" }
            if (spec.isStrongBoxBacked) throw StrongBoxUnavailableException("no StrongBox on this device")
            val size = if (spec.keySize > 0) spec.keySize else 256
            val key = SecretKeySpec(ByteArray(size / 8).also { random.nextBytes(it) }, "AES")
            keys[spec.keystoreAlias] = key
            specs[spec.keystoreAlias] = spec
            return key
        }
    }

    /** Describes a key of this store as KeyInfo, from the spec it was made with: a software key. */
    class KeyInfoFactory(
        private val keys: Map<String, SecretKey>,
        private val specs: Map<String, KeyGenParameterSpec>,
    ) : SecretKeyFactorySpi() {
        override fun engineGetKeySpec(key: SecretKey, keySpec: Class<*>?): KeySpec {
            if (keySpec != KeyInfo::class.java) throw InvalidKeySpecException("only KeyInfo is offered")
            val alias = keys.entries.firstOrNull { it.value === key }?.key
                ?: throw InvalidKeySpecException("not a key of this keystore")
            val spec = specs.getValue(alias)
            return KeyInfo(
                alias, false, KeyProperties.ORIGIN_GENERATED, key.encoded.size * 8,
                spec.keyValidityStart, spec.keyValidityForOriginationEnd, spec.keyValidityForConsumptionEnd,
                spec.purposes, spec.encryptionPaddings, spec.signaturePaddings,
                if (spec.isDigestsSpecified) spec.digests else emptyArray(), spec.blockModes,
                spec.isUserAuthenticationRequired, spec.userAuthenticationValidityDurationSeconds, spec.userAuthenticationType,
                false, spec.isUserAuthenticationValidWhileOnBody, spec.isUnlockedDeviceRequired,
                spec.isUserPresenceRequired, spec.isInvalidatedByBiometricEnrollment, spec.isUserConfirmationRequired,
                KeyProperties.SECURITY_LEVEL_SOFTWARE, spec.maxUsageCount,
            )
        }

        override fun engineGenerateSecret(keySpec: KeySpec?): SecretKey =
            throw InvalidKeySpecException("keys are made by the KeyGenerator")
        override fun engineTranslateKey(key: SecretKey?): SecretKey =
            throw UnsupportedOperationException("keys are made by the KeyGenerator")
    }

    companion object {
        const val NAME = "AndroidKeyStore"

        /** Puts a fresh, empty keystore in place of any earlier one. */
        fun install() {
            Security.removeProvider(NAME)
            Security.addProvider(AndroidKeyStoreProvider())
        }
    }
}
