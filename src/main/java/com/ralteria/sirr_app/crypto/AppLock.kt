package com.ralteria.sirr_app.crypto

import android.content.ContentValues
import java.security.MessageDigest
import java.security.SecureRandom
import net.zetetic.database.sqlcipher.SQLiteDatabase
import org.signal.libsignal.svr2.PinHash

/**
 * The app lock: a digit code guarding the app itself.
 *
 * The verifier is derived with `PinHash.svr1` over a random per-lock salt, and
 * repeated failures are met with a growing lockout. The state lives in the
 * `meta` table of the encrypted database.
 *
 * The clock and the stored state are arguments, not reached for, which keeps
 * this testable.
 */
object AppLock {

    /** Allowed code length, in digits. */
    const val MIN_DIGITS = 4
    const val MAX_DIGITS = 8

    /** Attempts allowed before any lockout, and the penalty after that. */
    private const val FREE_ATTEMPTS = 5
    private const val FIRST_DELAY_MS = 30_000L
    /**
     * One day, 86,400,000 ms, is the longest lockout.
     */
    private const val MAX_DELAY_MS = 24 * 60 * 60 * 1000L

    private const val SALT = "app_lock_salt"
    private const val VERIFIER = "app_lock_verifier"
    private const val FAILURES = "app_lock_failures"
    private const val LOCKED_UNTIL = "app_lock_locked_until"
    private const val BIOMETRIC = "app_lock_biometric"

    private val random = SecureRandom()

    /**
     * A missing or unparsable locked-until value reads as 0, meaning no lockout.
     */
    fun status(db: SQLiteDatabase): AppLockStatus = AppLockStatus(
        enabled = get(db, VERIFIER) != null,
        biometric = get(db, BIOMETRIC) == "1",
        lockedUntilMillis = get(db, LOCKED_UNTIL)?.toLongOrNull() ?: 0L,
    )

    fun setCode(db: SQLiteDatabase, code: String) {
        val clean = validated(code)
        // Everything or nothing: a half-written verifier with no salt would
        // lock the user out forever.
        val salt = ByteArray(32).also(random::nextBytes)
        db.beginTransaction()
        try {
            put(db, SALT, AccountSecrets.hex(salt))
            put(db, VERIFIER, AccountSecrets.hex(verifierFor(clean, salt)))
            delete(db, FAILURES)
            delete(db, LOCKED_UNTIL)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Check a code. Returns [AppLockAttempt] rather than a bare bool so the
     * caller can tell the user until when they are locked out.
     */
    fun verify(db: SQLiteDatabase, code: String, nowMillis: Long): AppLockAttempt {
        // This runs before the hash is computed, so attempts during a lockout are neither checked
        // nor counted.
        val lockedUntil = get(db, LOCKED_UNTIL)?.toLongOrNull() ?: 0L
        if (nowMillis < lockedUntil) {
            return AppLockAttempt(ok = false, lockedUntilMillis = lockedUntil)
        }
        // With no salt or verifier, no lock is set, and the attempt fails without counting a
        // failure.
        val salt = get(db, SALT)?.let(AccountSecrets::fromHex)
            ?: return AppLockAttempt(ok = false, lockedUntilMillis = 0L)
        val stored = get(db, VERIFIER)?.let(AccountSecrets::fromHex)
            ?: return AppLockAttempt(ok = false, lockedUntilMillis = 0L)

        // A code that is not 4..8 digits counts as a wrong guess instead of throwing.
        val computed = runCatching {
            verifierFor(validated(code), salt)
        }.getOrNull()

        // MessageDigest.isEqual takes the same time wherever the bytes differ.
        if (computed != null && MessageDigest.isEqual(computed, stored)) {
            delete(db, FAILURES)
            delete(db, LOCKED_UNTIL)
            return AppLockAttempt(ok = true, lockedUntilMillis = 0L)
        }

        // The count lives in the database, so it survives restarts until a success or setCode
        // clears it.
        val failures = (get(db, FAILURES)?.toIntOrNull() ?: 0) + 1
        put(db, FAILURES, failures.toString())
        val lockout = if (failures > FREE_ATTEMPTS) {
            // The first lockout waits FIRST_DELAY_MS; each further failure doubles it.
            val steps = failures - 1 - FREE_ATTEMPTS
            // Failure 6 waits 30 s, failure 7 waits 60 s, and failure 8 waits 120 s. From failure
            // 18 the wait is one day, because 30,000 << 12 is over the cap. Capping the shift at
            // 20 keeps it from overflowing.
            val delay = (FIRST_DELAY_MS shl steps.coerceAtMost(20)).coerceAtMost(MAX_DELAY_MS)
            nowMillis + delay
        } else 0L
        if (lockout > 0) put(db, LOCKED_UNTIL, lockout.toString())
        return AppLockAttempt(ok = false, lockedUntilMillis = lockout)
    }

    /**
     * The flag only records that the user opted in to biometrics; no copy of
     * the code is stored.
     */
    fun setBiometric(db: SQLiteDatabase, enabled: Boolean) {
        // "1" is the value status() checks for.
        if (enabled) put(db, BIOMETRIC, "1") else delete(db, BIOMETRIC)
    }

    fun disable(db: SQLiteDatabase, code: String, nowMillis: Long): AppLockAttempt {
        // Going through verify means lockouts and failure counting also apply to turning the lock
        // off.
        val result = verify(db, code, nowMillis)
        if (result.ok) {
            for (key in listOf(SALT, VERIFIER, FAILURES, LOCKED_UNTIL, BIOMETRIC)) {
                delete(db, key)
            }
        }
        return result
    }

    private fun validated(code: String): String {
        val trimmed = code.trim()
        if (trimmed.length !in MIN_DIGITS..MAX_DIGITS || !trimmed.all { it in '0'..'9' }) {
            throw SirrCryptoException(
                CryptoErrorCode.INVALID_PIN,
                "the app lock code is $MIN_DIGITS to $MAX_DIGITS digits",
            )
        }
        return trimmed
    }

    private fun verifierFor(digits: String, salt: ByteArray): ByteArray =
        PinHash.svr1(digits.toByteArray(Charsets.UTF_8), salt).accessKey()

    private fun get(db: SQLiteDatabase, key: String): String? = db.rawQuery(
        "SELECT value FROM meta WHERE key = ?", arrayOf(key)
    ).use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }

    private fun put(db: SQLiteDatabase, key: String, value: String) {
        val values = ContentValues().apply {
            put("key", key)
            put("value", value)
        }
        db.insertWithOnConflict("meta", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    private fun delete(db: SQLiteDatabase, key: String) {
        db.delete("meta", "key = ?", arrayOf(key))
    }
}
