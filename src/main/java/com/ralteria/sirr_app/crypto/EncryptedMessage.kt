package com.ralteria.sirr_app.crypto

/**
 * The output of a single encrypt() call.
 *
 * @property ciphertext the libsignal-serialized bytes.
 * @property isPreKeyMessage true when a PreKeySignalMessage was produced; false for a
 *   plain SignalMessage on an already-established session.
 */
data class EncryptedMessage(
    val ciphertext: ByteArray,
    val isPreKeyMessage: Boolean
)
