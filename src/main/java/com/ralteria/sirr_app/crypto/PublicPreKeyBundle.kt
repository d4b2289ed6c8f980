package com.ralteria.sirr_app.crypto

/** Another party's published prekey bundle. */
data class PublicPreKeyBundle(
    val registrationId: Int,
    val deviceId: Int,
    val identityKeyPublic: ByteArray,
    val preKeyId: Int,
    val preKeyPublic: ByteArray,
    val signedPreKeyId: Int,
    val signedPreKeyPublic: ByteArray,
    val signedPreKeySignature: ByteArray,
    val kyberPreKeyId: Int,
    val kyberPreKeyPublic: ByteArray,
    val kyberPreKeySignature: ByteArray,
)
