package com.ralteria.sirr_app.crypto

/**
 * A decrypted incoming message with its relay id, sender and the protocol
 * flags about the message and the sender's identity.
 */
class SealedIncoming(
    val relayId: String,
    val receivedAtMillis: Long,
    val sender: PeerAddress,
    val plaintext: ByteArray,
    val preKeyMessage: Boolean,
    val senderIdentityUnacknowledged: Boolean,
    val identityChangedByThisMessage: Boolean,
)
