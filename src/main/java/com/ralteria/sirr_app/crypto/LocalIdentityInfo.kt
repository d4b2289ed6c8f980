package com.ralteria.sirr_app.crypto

/// Holds no private key material.
class LocalIdentityInfo(
    val accountId: String,
    val deviceId: Int,
    val registrationId: Int,
    val identityKey: ByteArray,
)
