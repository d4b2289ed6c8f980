package com.ralteria.sirr_app.crypto

/**
 * Everything the server needs to accept a signed-pre-key rotation: the active signed
 * pre-key and a last-resort Kyber pre-key.
 */
class SignedPreKeyRotation(
  val signedPreKey: SignedPreKeyPublic,
  val lastResortKyberPreKey: KyberPreKeyPublic,
  val needsUpload: Boolean,
)
