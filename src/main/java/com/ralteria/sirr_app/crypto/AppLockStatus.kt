package com.ralteria.sirr_app.crypto

/**
 * Whether the app is guarded. Enabled is what it sounds like; biometric means
 * the user also opted in to the fingerprint. Locked-until is when the next
 * attempt is allowed.
 */
class AppLockStatus(
    val enabled: Boolean,
    val biometric: Boolean,
    val lockedUntilMillis: Long,
)
