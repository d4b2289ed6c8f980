package com.ralteria.sirr_app.crypto

import java.util.Base64
import org.signal.libsignal.protocol.InvalidKeyException
import org.signal.libsignal.protocol.ecc.ECPublicKey

/**
 * Seals the app's FCM registration token to the push facility's public key
 * (`libsignal` `PublicKey.seal`).
 */
object PushTokenSealer {
    /**
     * Accepted FCM registration token shape: 20 to 510 characters from the
     * base64url alphabet plus ':'.
     */
    private val TOKEN = Regex("^[A-Za-z0-9_:\\-]{20,510}$")

    /**
     * Pad a token to a fixed 512-byte buffer: a big-endian u16 length prefix,
     * then the token, with the rest left zero.
     */
    fun pad(token: String): ByteArray {
        // The regex limits tokens to ASCII and 510 characters, so the 2-byte prefix plus the token
        // always fit in 512.
        require(TOKEN.matches(token)) { "not an FCM token" }
        val bytes = token.toByteArray(Charsets.US_ASCII)
        val pad = ByteArray(512)
        // Big-endian length prefix: a 163-character token gives bytes 0x00, 0xA3. Only the low 8
        // bits of each shift are kept.
        pad[0] = (bytes.size ushr 8).toByte()
        pad[1] = bytes.size.toByte()
        bytes.copyInto(pad, 2)
        return pad
    }

    /** A carried facility public key and its version. */
    class Key(val version: Int, val publicKey: ByteArray)

    /* Parses comma-separated `version:base64key` entries, checking that each
     * key decodes as an EC public key. */
    fun carriedKeys(
        config: String = "1:BbGeO8dW+vdY9CVHAHsWDhV81Vmsbx3RyTJI4u10m4EK,2:BVPcKvn9NUiDH2QbAWKQkOGJC/pHjyEap3ChTNF3q7IO",
    ): List<Key> =
        config.split(',')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .map {
                // A version that is not an integer throws.
                val version = it.substringBefore(':').toInt()
                val bytes = Base64.getDecoder().decode(it.substringAfter(':'))
                // The constructed key is discarded; building it only checks the bytes, and a bad
                // entry fails the whole list.
                ECPublicKey(bytes)
                Key(version, bytes)
            }

    /** The first carried key whose version is accepted, or null if none is. */
    fun choose(carried: List<Key>, accepted: Collection<Int>): Key? =
        carried.firstOrNull { accepted.contains(it.version) }

    /** The associated data binding a sealed token to the key version. */
    fun aad(version: Int) = "sirr-push-key:$version".toByteArray(Charsets.US_ASCII)

    /**
     * The key version travels with the ciphertext because it is also bound into the associated
     * data.
     */
    class Sealed(val keyVersion: Int, val bytes: ByteArray)

    /** Seal the padded [token] to [key], tagged with the key's version. */
    @Throws(InvalidKeyException::class)
    fun seal(token: String, key: Key): Sealed =
        Sealed(key.version, ECPublicKey(key.publicKey).seal(pad(token), "sirr-push-token-v1", aad(key.version)))
}
