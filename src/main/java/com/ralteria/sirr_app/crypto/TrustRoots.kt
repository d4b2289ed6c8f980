package com.ralteria.sirr_app.crypto

import android.util.Base64

/**
 * Parses the sealed-sender trust-root public keys used to validate a sender certificate on
 * receipt.
 *
 * The value is a comma-separated list of standard-base64 public keys.
 */
object TrustRoots {

  /** Trust roots from the build-provided configuration. */
  fun fromBuildConfig(): List<ByteArray> = parse("BbtmAkd+N6lM/6lXXsoCZo6jWhaFNPyPSLrm7uPJtq5N")

  /** Parse a comma-separated list of standard-base64 trust-root public keys. */
  fun parse(csv: String): List<ByteArray> =
    csv
      .split(',')
      .map { it.trim() }
      .filter { it.isNotEmpty() }
      .map { Base64.decode(it, Base64.NO_WRAP) }
}
