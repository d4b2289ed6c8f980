package com.ralteria.sirr_app.crypto

/**
 * The outcome of a successful decryption.
 *
 * @property plaintext the decrypted payload.
 * @property senderIdentityUnacknowledged true when the sender has changed their
 *   identity key and it has not yet been explicitly trusted. The message is
 *   still decrypted and returned.
 * @property identityChangedByThisMessage true only when this decrypt call is
 *   the one that observed the identity key change. Always false on an
 *   unchanged decrypt.
 */
class DecryptResult(
    val plaintext: ByteArray,
    val senderIdentityUnacknowledged: Boolean,
    val identityChangedByThisMessage: Boolean
)
