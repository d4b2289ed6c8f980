package com.ralteria.sirr_app.crypto

/// One prekey set of a peer's device, including the peer's identity key.
class PeerPreKeyBundle(
    val registrationId: Int,
    val deviceId: Int,
    val preKeyId: Int?,
    val preKey: ByteArray?,
    val signedPreKeyId: Int,
    val signedPreKey: ByteArray,
    val signedPreKeySignature: ByteArray,
    val identityKey: ByteArray,
    val kyberPreKeyId: Int,
    val kyberPreKey: ByteArray,
    val kyberPreKeySignature: ByteArray,
)
