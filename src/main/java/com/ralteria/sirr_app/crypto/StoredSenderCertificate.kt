package com.ralteria.sirr_app.crypto

/** A persisted sender certificate's opaque bytes + expiry. */
class StoredSenderCertificate(
  val certificate: ByteArray,
  val expiresAt: Long,
)
