package com.ralteria.sirr_app.storage

/// What specifically is missing: "the key blob is gone but the Keystore entry
/// survived" points at different failures than "the Keystore entry is gone".
enum class KeyLossReason {
    /// The stored key could not be used, e.g. the wrapped key file could not
    /// be unwrapped.
    UNWRAP_FAILED,

    /// The wrapped key file is still on disk, but the Keystore entry is gone.
    KEYSTORE_ENTRY_MISSING,

    /// The Keystore entry survived, but the wrapped key file is gone.
    WRAPPED_KEY_MISSING,

    /// Neither half exists, but the database file still holds data.
    KEY_MISSING,
}
