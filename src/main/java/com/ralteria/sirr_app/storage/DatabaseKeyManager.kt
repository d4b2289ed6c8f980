package com.ralteria.sirr_app.storage

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import android.util.Log
import java.io.File
import java.io.IOException
import java.security.KeyStore
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec

/// Creates and reads the SQLCipher raw keys for the Sirr databases.
///
/// A **wrap key** (AES-256-GCM) is generated in the Android Keystore, backed by
/// StrongBox where the device allows it. Each database's 32-byte raw key is
/// **encrypted (AES-GCM-wrapped) by that key** and only the wrapped blob is
/// stored on disk.
///
/// One wrap key and one wrapped key blob per database.
///
/// Storage location: wrapped key blobs go in the app's *backup-excluded* files
/// directory, so backup does not carry them to another device.
class DatabaseKeyManager(private val context: Context) {

    private val appContext: Context = context.applicationContext

    private val keysDir: File =
        File(appContext.noBackupFilesDir, "dbkeys")

    /// Returns the raw database key for [database], creating both the wrap key
    /// and the database key on first use.
    ///
    /// Throws [DatabaseKeyUnavailableException] when the stored key cannot be
    /// unwrapped, or when creating a key would replace a missing one whose
    /// database still holds data.
    fun keyFor(database: SirrDatabase): DatabaseKeyResult {
        // The Android Keystore reads no stream; load(null) only readies the store before any
        // lookup.
        val store = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        val wrappedFile = File(keysDir, database.wrappedKeyFileName)
        // Which halves exist decides the path: both means unwrap, anything else means create or
        // refuse.
        val hasAlias = store.containsAlias(database.keyAlias)
        val hasBlob = wrappedFile.exists()

        if (hasAlias && hasBlob) {
            // A non-secret entry under this alias becomes null here and is reported instead of
            // failing on a cast.
            val entry = store.getEntry(database.keyAlias, null) as? KeyStore.SecretKeyEntry
            val wrapKey = entry?.secretKey
                ?: throw DatabaseKeyUnavailableException("Keystore entry for ${database.name} is not a secret key")
            // Every unwrap failure (bad tag, wrong version, truncated blob, unusable wrap key)
            // maps to the default reason UNWRAP_FAILED.
            val dbKey = try {
                unwrap(wrapKey, database.keyAlias, wrappedFile.readBytes())
            } catch (e: Exception) {
                throw DatabaseKeyUnavailableException(
                    "Stored key for ${database.name} could not be unwrapped",
                    e,
                )
            }
            return DatabaseKeyResult(dbKey, KeyStatus.EXISTING)
        }

        // Creation path. Refuse it whenever there is (or was) data: this is the
        // exact case where a surviving SQLCipher file means a key used to exist,
        // so a fresh key would write over a database nobody can read anymore.
        if (databaseHasData(database)) {
            // At least one half is missing here, so the else branch means the alias survived
            // without its blob.
            val reason = when {
                !hasAlias && !hasBlob -> KeyLossReason.KEY_MISSING
                !hasAlias -> KeyLossReason.KEYSTORE_ENTRY_MISSING
                else -> KeyLossReason.WRAPPED_KEY_MISSING
            }
            throw DatabaseKeyUnavailableException(
                "Key for ${database.name} is missing but its data still exists",
                reason = reason,
            )
        }

        // Only reached with no data, so a lone half is stale and is cleared to keep alias and blob
        // paired.
        if (hasAlias != hasBlob) {
            Log.w(TAG, "Discarding a half-key for ${database.name} with no data (alias=$hasAlias, blob=$hasBlob)")
        }
        // If creation fails after this point, at most one half exists, and the next call with no
        // data discards it again.
        if (hasAlias) store.deleteEntry(database.keyAlias)
        if (hasBlob) wrappedFile.delete()

        val wrapKey = createWrapKey(database.keyAlias)
        // 32 random bytes make the 256-bit SQLCipher raw key.
        val dbKey = ByteArray(DB_KEY_BYTES).also { SecureRandom().nextBytes(it) }
        // The blob is stored before the key is returned; if storing throws, the key is never used
        // to key a database.
        writeAtomically(wrappedFile, wrap(wrapKey, database.keyAlias, dbKey))
        return DatabaseKeyResult(dbKey, KeyStatus.CREATED)
    }

    /**
     * A zero-length file counts as no data, so an empty file does not block key creation.
     */
    private fun databaseHasData(db: SirrDatabase): Boolean {
        val file = db.databaseFile(context)
        return file.exists() && file.length() > 0
    }

    /// Removes the wrap key and wrapped blob for one database. Keystore failures
    /// are ignored.
    fun deleteKeyMaterial(database: SirrDatabase) {
        // Only Keystore errors are swallowed; the result of deleting the blob is ignored as well.
        runCatching {
            val store = KeyStore.getInstance(KEYSTORE).apply { load(null) }
            store.deleteEntry(database.keyAlias)
        }
        File(keysDir, database.wrappedKeyFileName).delete()
    }

    /// Deletes one database's wrap key and wrapped blob, failing if the blob
    /// cannot be deleted.
    fun removeKeyMaterial(database: SirrDatabase) {
        val store = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        // Unlike deleteKeyMaterial, Keystore errors propagate here.
        store.deleteEntry(database.keyAlias)
        val wrappedFile = File(keysDir, database.wrappedKeyFileName)
        // A blob that is already gone counts as removed.
        if (wrappedFile.exists() && !wrappedFile.delete()) {
            throw IOException("wrapped key could not be deleted")
        }
    }

    /**
     * True if either half exists, so a half-key also counts.
     */
    fun hasKeyMaterial(database: SirrDatabase): Boolean {
        val store = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        return store.containsAlias(database.keyAlias) || File(keysDir, database.wrappedKeyFileName).exists()
    }

    private fun createWrapKey(alias: String): SecretKey {
        // Stays non-null unless StrongBox generation succeeds, so every fallback log carries a
        // reason.
        var fallbackReason: String? = "API ${Build.VERSION.SDK_INT} predates StrongBox"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            fallbackReason = "device has no StrongBox"
            try {
                return generate(alias, strongBox = true).also {
                    logKeyProtection(alias, it, fallbackReason = null)
                }
            } catch (e: StrongBoxUnavailableException) {
                // Expected on devices without an SE. Recorded below so a fallback
                // is always traceable to a reason.
            } catch (e: Exception) {
                // Any other StrongBox failure still falls back to a non-StrongBox key.
                fallbackReason = "StrongBox generation failed (${e.javaClass.simpleName})"
            }
        }
        // Errors from this second attempt propagate to the caller.
        return generate(alias, strongBox = false).also {
            logKeyProtection(alias, it, fallbackReason = fallbackReason)
        }
    }

    /// Logs where the wrap key actually ended up: hardware-backed or not, and
    /// at which level.
    private fun logKeyProtection(alias: String, key: SecretKey, fallbackReason: String?) {
        val level = protectionLevel(key)
        if (fallbackReason == null) {
            Log.i(TAG, "wrap key $alias created: protection=$level")
        } else {
            Log.w(TAG, "STRONGBOX FALLBACK for $alias: $fallbackReason; key created with protection=$level")
        }
    }

    /**
     * Used only for logs and the report, so any failure reading KeyInfo yields a label instead of
     * throwing.
     */
    private fun protectionLevel(key: SecretKey): String = runCatching {
        val info = SecretKeyFactory
            .getInstance(key.algorithm, KEYSTORE)
            .getKeySpec(key, KeyInfo::class.java) as KeyInfo
        // securityLevel exists from API 31; earlier versions expose only the
        // isInsideSecureHardware boolean.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            when (info.securityLevel) {
                KeyProperties.SECURITY_LEVEL_STRONGBOX -> "STRONGBOX"
                KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT -> "TRUSTED_ENVIRONMENT (TEE)"
                KeyProperties.SECURITY_LEVEL_SOFTWARE -> "SOFTWARE"
                else -> "UNKNOWN (${info.securityLevel})"
            }
        } else {
            @Suppress("DEPRECATION")
            if (info.isInsideSecureHardware) "SECURE_HARDWARE (TEE or StrongBox; this Android version cannot tell which)"
            else "SOFTWARE"
        }
    }.getOrElse { "UNDETERMINED (${it.javaClass.simpleName})" }

    /// Protection level of both database keys plus device facts. Does not
    /// create anything: a key with no material yet reports as such.
    fun protectionReport(): Map<String, Any?> {
        val store = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        // A missing alias gives a null entry, reported as "NO KEY YET".
        fun levelOf(db: SirrDatabase): String {
            val entry = store.getEntry(db.keyAlias, null) as? KeyStore.SecretKeyEntry
            return entry?.let { protectionLevel(it.secretKey) } ?: "NO KEY YET"
        }
        return mapOf(
            "contentDatabaseKey" to levelOf(SirrDatabase.CONTENT),
            "cryptoDatabaseKey" to levelOf(SirrDatabase.CRYPTO),
            "deviceHasStrongBox" to (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                context.packageManager.hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE)),
            "androidVersion" to "${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
            "device" to "${Build.MANUFACTURER} ${Build.MODEL}",
        )
    }

    private fun generate(alias: String, strongBox: Boolean): SecretKey {
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE)
        val spec = KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        ).apply {
            setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            setKeySize(KEY_SIZE_BITS)
            // The Keystore chooses the IV on encrypt, which is why wrap passes none and reads
            // cipher.iv.
            setRandomizedEncryptionRequired(true)
            // The key works without user authentication, so databases open without a prompt.
            setUserAuthenticationRequired(false)
            if (strongBox && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                setIsStrongBoxBacked(true)
            }
        }.build()
        generator.init(spec)
        return generator.generateKey()
    }

    // --- wrapped key blob ---------------------------------------------------
    // Format: VERSION(1) | ivLength(1) | iv | ciphertext+tag (AES-256-GCM)

    private fun wrap(
        wrapKey: SecretKey,
        alias: String,
        dbKey: ByteArray,
    ): ByteArray {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, wrapKey)
        // Bind the blob to its database: a wrapped key moved between slots fails
        // the GCM tag instead of silently opening the wrong database.
        cipher.updateAAD(alias.toByteArray(Charsets.UTF_8))
        // With a 12-byte IV and a 32-byte key, the blob is 2 + 12 + 32 + 16-byte tag = 62 bytes.
        val iv = cipher.iv
        val ciphertext = cipher.doFinal(dbKey)
        val blob = ByteArray(2 + iv.size + ciphertext.size)
        blob[0] = BLOB_VERSION
        // The IV length must fit one unsigned byte; unwrap reads it back as 0..255.
        blob[1] = iv.size.toByte()
        iv.copyInto(blob, destinationOffset = 2)
        ciphertext.copyInto(blob, destinationOffset = 2 + iv.size)
        return blob
    }

    private fun unwrap(
        wrapKey: SecretKey,
        alias: String,
        blob: ByteArray,
    ): ByteArray {
        // At least the version and length bytes plus some payload.
        require(blob.size > 2) { "wrapped key blob is truncated" }
        require(blob[0] == BLOB_VERSION) { "unsupported wrapped key version ${blob[0]}" }
        // The mask reads the length byte as unsigned, so 0x80 is 128, not -128.
        val ivLength = blob[1].toInt() and 0xFF
        // At least one ciphertext byte must follow the IV; GCM itself rejects anything shorter
        // than the tag.
        require(blob.size > 2 + ivLength) { "wrapped key blob is truncated" }
        val iv = blob.copyOfRange(2, 2 + ivLength)
        val ciphertext = blob.copyOfRange(2 + ivLength, blob.size)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, wrapKey, GCMParameterSpec(GCM_TAG_BITS, iv))
        // Must match the AAD used by wrap; a different alias fails the tag check.
        cipher.updateAAD(alias.toByteArray(Charsets.UTF_8))
        return cipher.doFinal(ciphertext)
    }

    private fun writeAtomically(target: File, bytes: ByteArray) {
        target.parentFile?.mkdirs()
        // The temp file sits in the same directory, so the rename stays within one filesystem.
        val temporary = File.createTempFile("dbkey", ".tmp", target.parentFile)
        try {
            temporary.writeBytes(bytes)
            if (!temporary.renameTo(target)) {
                // renameTo can fail when the target exists; delete it and retry once.
                target.delete()
                if (!temporary.renameTo(target)) {
                    throw DatabaseKeyUnavailableException("Could not store wrapped key")
                }
            }
        } finally {
            // After a successful rename the temp file no longer exists, so this only clears
            // leftovers from failures.
            if (temporary.exists()) temporary.delete()
        }
    }

    private companion object {
        const val KEYSTORE = "AndroidKeyStore"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val TAG = "SirrDbKeys"
        const val KEY_SIZE_BITS = 256
        const val DB_KEY_BYTES = 32
        const val GCM_TAG_BITS = 128
        const val BLOB_VERSION: Byte = 1
    }
}

/// Renders a raw key as a SQLCipher raw-key spec (`x'<hex>'`).
///
/// The `x'...'` form tells SQLCipher the bytes are the database key itself
/// rather than a passphrase to run through PBKDF2 — we already have a uniformly
/// random 256-bit key, so deriving again would only slow every open.
internal fun ByteArray.toSqlCipherRawKey(): String {
    // 32 bytes give "x'" + 64 hex characters + "'" = 67 characters.
    val hex = StringBuilder(size * 2 + 3)
    hex.append("x'")
    for (byte in this) {
        // A Byte formats as unsigned two-digit hex, e.g. -1 becomes "ff".
        hex.append("%02x".format(byte))
    }
    hex.append('\'')
    return hex.toString()
}
