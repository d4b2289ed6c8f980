package com.ralteria.sirr_app.crypto

/** A signed pre-key public record, produced for server upload on rotation. */
class SignedPreKeyPublic(
  val id: Int,
  val publicKey: ByteArray,
  val signature: ByteArray,
)
