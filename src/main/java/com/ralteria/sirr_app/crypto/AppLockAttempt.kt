package com.ralteria.sirr_app.crypto

/** The result of trying a code, and whether the caller is now held back. */
class AppLockAttempt(val ok: Boolean, val lockedUntilMillis: Long)
