package com.ralteria.sirr_app.storage

/// Thrown when a database key cannot be used safely.
///
/// This covers, among others, "the wrapped key exists but cannot be decrypted"
/// and "the key is missing but a database already exists".
class DatabaseKeyUnavailableException(
    message: String,
    cause: Throwable? = null,
    val reason: KeyLossReason = KeyLossReason.UNWRAP_FAILED,
) : Exception(message, cause)
