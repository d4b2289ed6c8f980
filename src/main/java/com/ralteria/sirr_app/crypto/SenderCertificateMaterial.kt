package com.ralteria.sirr_app.crypto

/** Material delivered with a Sealed-Sender certificate issuance. */
data class SenderCertificateMaterial(
  /** Serialized sender certificate. */
  val senderCertificate: ByteArray,
  /** Trust-root public key the recipient must accept for this certificate. */
  val trustRootPublic: ByteArray,
)
