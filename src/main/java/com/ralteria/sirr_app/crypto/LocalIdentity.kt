package com.ralteria.sirr_app.crypto

/// One device's local identity, holding only the public identity key.
data class LocalIdentity(
    val userId: String,
    val uuid: String,
    val registrationId: Int,
    val deviceId: Int,
    val identityKeyPublic: ByteArray,
)
