package com.ralteria.sirr_app.crypto

/// The public prekey material the client publishes.
class PreKeyUpload(
    val registrationId: Int,
    val identityKey: ByteArray,
    val signedPreKey: SignedPreKeyPublic,
    val lastResortKyberPreKey: KyberPreKeyPublic,
    val oneTimePreKeys: List<OneTimePreKeyPublic>,
    val oneTimeKyberPreKeys: List<KyberPreKeyPublic>,
)
