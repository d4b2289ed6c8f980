package com.ralteria.sirr_app.crypto

/**
 * Stable category for [SirrCryptoException]. The message is for developers; the
 * code is what application logic should branch on.
 */
enum class CryptoErrorCode {
    /**
     * Callers branch on these names, so renaming or removing one changes their behaviour.
     */
    NOT_INITIALIZED,
    KEYSTORE_UNAVAILABLE,
    STORE_CORRUPT,
    NO_SESSION,
    UNTRUSTED_IDENTITY,
    INVALID_MESSAGE,
    DUPLICATE_MESSAGE,
    INVALID_CERTIFICATE,
    INVALID_KEY,
    INVALID_ARGUMENT,
    INVALID_USERNAME,
    INVALID_PIN,
    INVALID_STATE,
    INTERNAL,
}
