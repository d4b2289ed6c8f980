package com.ralteria.sirr_app.crypto

/** Thrown for protocol-level failures. [code] is the stable machine-readable discriminator. */
class SirrCryptoException(
  val code: CryptoErrorCode,
  message: String,
  cause: Throwable? = null,
) : RuntimeException(message, cause)
