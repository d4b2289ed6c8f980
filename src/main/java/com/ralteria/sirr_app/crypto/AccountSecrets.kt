package com.ralteria.sirr_app.crypto

import java.security.SecureRandom
import java.text.Normalizer
import java.util.Locale
import org.signal.libsignal.svr2.PinHash
import org.signal.libsignal.usernames.BaseUsernameException
import org.signal.libsignal.usernames.Username
import org.signal.libsignal.zkgroup.InvalidInputException
import org.signal.libsignal.zkgroup.profiles.ProfileKey

/**
 * Account key derivation through libsignal: the username, the PIN hash, and
 * the profile access key.
 */
object AccountSecrets {

    const val MIN_PIN_LENGTH = 6
    const val MAX_PIN_LENGTH = 64

    private val random = SecureRandom()

    // --- Username -------------------------------------------------------

    /**
     * A parsed username. [canonical] is its canonical form; [hash] is its
     * hash; [proof] proves it.
     */
    class ParsedUsername(private val username: Username) {
        val canonical: String get() = username.username
        val hash: ByteArray get() = username.hash
        fun proof(): ByteArray = username.generateProof()
    }

    /**
     * Validate and canonicalize a username: trimmed, lowercased, 1..64
     * characters, and accepted by libsignal's parser.
     */
    fun username(input: String): ParsedUsername {
        // Trimming and lowercasing happen before the length check, so the 1..64 limit applies to
        // the canonical form.
        val trimmed = input.trim().lowercase()
        if (trimmed.isEmpty() || trimmed.length > 64) {
            throw SirrCryptoException(
                CryptoErrorCode.INVALID_USERNAME,
                "username must be 1..64 characters",
            )
        }
        return try {
            ParsedUsername(Username(trimmed))
        } catch (e: BaseUsernameException) {
            throw SirrCryptoException(
                CryptoErrorCode.INVALID_USERNAME,
                "not a valid username: ${e.javaClass.simpleName}",
                e,
            )
        }
    }

    // --- PIN ------------------------------------------------------------

    /**
     * Canonicalize a PIN before hashing it.
     *
     * - A PIN made only of digits has each digit converted to its ASCII form,
     *   so digits from other scripts hash the same as ASCII ones.
     * - The string is NFKD-normalized last.
     */
    fun normalizePin(pin: String): String {
        // An empty or blank PIN stays empty here and is rejected by the caller's length check.
        // Example: Arabic-Indic digits for 1 to 6 become "123456".
        val digits = pin.trim().let { trimmed ->
            val isAllDigits = trimmed.all { Character.isDigit(it) }
            if (!isAllDigits) trimmed
            else trimmed.map { Character.forDigit(Character.digit(it, 10), 10) }.joinToString("")
        }
        return Normalizer.normalize(digits, Normalizer.Form.NFKD)
    }

    /** Derive the registration lock key from the PIN and the username hash. */
    fun registrationLockKey(pin: String, usernameHash: ByteArray): ByteArray {
        val normalized = normalizePin(pin)
        // Length is counted after NFKD, so a character that decomposes counts as several.
        if (normalized.length !in MIN_PIN_LENGTH..MAX_PIN_LENGTH) {
            throw SirrCryptoException(
                CryptoErrorCode.INVALID_PIN,
                "PIN must be $MIN_PIN_LENGTH..$MAX_PIN_LENGTH characters",
            )
        }
        // The username hash acts as the salt, so one PIN gives different keys under different
        // usernames.
        return PinHash.svr1(normalized.toByteArray(Charsets.UTF_8), usernameHash).accessKey()
    }

    // --- Profile key ----------------------------------------------------

    /** The access key derived from a stored profile key. */
    fun accessKey(profileKey: ByteArray): ByteArray = try {
        ProfileKey(profileKey).deriveAccessKey()
    } catch (e: InvalidInputException) {
        // A bad stored key means the local store is damaged, not that the caller passed bad input.
        throw SirrCryptoException(CryptoErrorCode.STORE_CORRUPT, "stored profile key is invalid", e)
    }

    // --- Helpers --------------------------------------------------------

    fun randomBytes(count: Int): ByteArray = ByteArray(count).also(random::nextBytes)

    /** Lowercase hex, two characters per byte. */
    fun hex(bytes: ByteArray): String = bytes.joinToString("") {
        "%02x".format(it)
    }

    /**
     * Reverses hex(): "0aff" gives [0x0a, 0xff]. A non-hex pair throws NumberFormatException.
     */
    fun fromHex(hex: String): ByteArray =
        ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}
