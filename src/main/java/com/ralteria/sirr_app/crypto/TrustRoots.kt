package com.ralteria.sirr_app.crypto

import android.util.Base64

/**
 * Parses the sealed-sender trust-root public keys used to validate a sender certificate on
 * receipt.
 *
 * The value is a comma-separated list of standard-base64 public keys.
 */
object TrustRoots {

  /** The build setting (a system property) that names the trust roots, e.g. a local one for a test run. */
  const val SETTING = "sirr.trustRoots"

  /** Trust roots from the build-provided configuration; the shipped key when [SETTING] is unset. */
  fun fromBuildConfig(): List<ByteArray> =
    parse(System.getProperty(SETTING, "BbtmAkd+N6lM/6lXXsoCZo6jWhaFNPyPSLrm7uPJtq5N"))

  /** Parse a comma-separated list of standard-base64 trust-root public keys. */
  fun parse(csv: String): List<ByteArray> =
    csv
      .split(',')
      .map { it.trim() }
      .filter { it.isNotEmpty() }
      .map { Base64.decode(it, Base64.NO_WRAP) }
}
