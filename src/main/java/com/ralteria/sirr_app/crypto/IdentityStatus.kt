package com.ralteria.sirr_app.crypto

/**
 * Snapshot of a contact's currently-observed Signal identity key for TOFU status.
 */
class IdentityStatus(
    /** The identity public key (Signal-serialized) currently observed for the account, if any. */
    val identityKey: ByteArray?,
    /**
     * True when the observed identity key has changed and Sirr has not yet marked the
     * current key as trusted.
     */
    val changedUnacknowledged: Boolean
)
