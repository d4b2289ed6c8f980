/*
 * Keeps one process-wide SQLCipher connection to the crypto database and brings its schema up to
 * SCHEMA_VERSION. open creates the connection lazily under a lock, and close drops it so that the
 * next open repeats the whole setup. openInternal gets the key from DatabaseKeyManager and refuses
 * to open when a newly created key meets an existing non-empty file. openEncrypted then derives
 * the passphrase, turns on secure_delete and runs the migrations, and the key and passphrase byte
 * arrays are zeroed after use on every path.
 */
package com.ralteria.sirr_app.storage

import android.content.Context
import android.util.Log
import java.io.File
import net.zetetic.database.sqlcipher.SQLiteDatabase

object SirrCryptoDatabase {
    private const val TAG = "SirrCryptoDb"
    /**
     * Raise this together with a new MIGRATIONS entry at the next number, because migrate demands
     * keys exactly 1..SCHEMA_VERSION.
     */
    const val SCHEMA_VERSION = 6

    /**
     * Volatile lets the unlocked first read in open see a connection published by another thread.
     */
    @Volatile
    private var instance: SQLiteDatabase? = null

    /**
     * Each entry upgrades the schema from key minus one to key. For example, a file at version 3
     * runs entries 4, 5 and 6 in that order.
     */
    private val MIGRATIONS: Map<Int, (SQLiteDatabase) -> Unit> = mapOf(
        1 to { db ->
            db.execSQL(
                "CREATE TABLE meta (\n" +
                        "  key   TEXT PRIMARY KEY,\n" +
                        "  value TEXT NOT NULL\n" +
                        ")",
            )
        },
        2 to { db ->
            db.execSQL(
                "CREATE TABLE local_identity (\n" +
                        "  id                INTEGER PRIMARY KEY CHECK (id = 1),\n" +
                        "  identity_key_pair BLOB    NOT NULL,\n" +
                        "  registration_id   INTEGER NOT NULL,\n" +
                        "  created_at        INTEGER NOT NULL\n" +
                        ")",
            )
            // The local_identity table above can hold at most one row, since its CHECK pins id to
            // 1. Here each name and device_id pair keeps a single identity row.
            db.execSQL(
                "CREATE TABLE identities (\n" +
                        "  name          TEXT    NOT NULL,\n" +
                        "  device_id     INTEGER NOT NULL,\n" +
                        "  identity_key  BLOB    NOT NULL,\n" +
                        "  acknowledged  INTEGER NOT NULL DEFAULT 1,\n" +
                        "  first_seen_at INTEGER NOT NULL,\n" +
                        "  changed_at    INTEGER,\n" +
                        "  PRIMARY KEY (name, device_id)\n" +
                        ")",
            )
            db.execSQL("CREATE TABLE prekeys (id INTEGER PRIMARY KEY, record BLOB NOT NULL)")
            db.execSQL(
                "CREATE TABLE signed_prekeys (\n" +
                        "  id         INTEGER PRIMARY KEY,\n" +
                        "  record     BLOB    NOT NULL,\n" +
                        "  created_at INTEGER NOT NULL\n" +
                        ")",
            )
            db.execSQL(
                "CREATE TABLE kyber_prekeys (\n" +
                        "  id          INTEGER PRIMARY KEY,\n" +
                        "  record      BLOB    NOT NULL,\n" +
                        "  last_resort INTEGER NOT NULL DEFAULT 0,\n" +
                        "  created_at  INTEGER NOT NULL\n" +
                        ")",
            )
            // The key spans all three columns, so the same base key for the same prekey pair can
            // be stored only once, and a duplicate insert violates the primary key.
            db.execSQL(
                "CREATE TABLE kyber_base_keys_seen (\n" +
                        "  kyber_prekey_id  INTEGER NOT NULL,\n" +
                        "  signed_prekey_id INTEGER NOT NULL,\n" +
                        "  base_key         BLOB    NOT NULL,\n" +
                        "  PRIMARY KEY (kyber_prekey_id, signed_prekey_id, base_key)\n" +
                        ")",
            )
            db.execSQL(
                "CREATE TABLE sessions (\n" +
                        "  name      TEXT    NOT NULL,\n" +
                        "  device_id INTEGER NOT NULL,\n" +
                        "  record    BLOB    NOT NULL,\n" +
                        "  PRIMARY KEY (name, device_id)\n" +
                        ")",
            )
            // There is one record for each name, device_id and distribution_id combination.
            db.execSQL(
                "CREATE TABLE sender_keys (\n" +
                        "  name            TEXT    NOT NULL,\n" +
                        "  device_id       INTEGER NOT NULL,\n" +
                        "  distribution_id TEXT    NOT NULL,\n" +
                        "  record          BLOB    NOT NULL,\n" +
                        "  PRIMARY KEY (name, device_id, distribution_id)\n" +
                        ")",
            )
        },
        3 to { db ->
            db.execSQL(
                "CREATE TABLE received_staging (\n" +
                        "  relay_id         TEXT    PRIMARY KEY,\n" +
                        "  sender_name      TEXT    NOT NULL,\n" +
                        "  sender_device    INTEGER NOT NULL,\n" +
                        "  plaintext        BLOB    NOT NULL,\n" +
                        "  prekey_message   INTEGER NOT NULL,\n" +
                        "  identity_unack   INTEGER NOT NULL,\n" +
                        "  identity_changed INTEGER NOT NULL,\n" +
                        "  received_at      INTEGER NOT NULL,\n" +
                        "  staged_at        INTEGER NOT NULL\n" +
                        ")",
            )
        },
        4 to { db ->
            db.execSQL(
                "CREATE TABLE contact_profile_keys (\n" +
                        "  name        TEXT    PRIMARY KEY,\n" +
                        "  profile_key BLOB    NOT NULL,\n" +
                        "  updated_at  INTEGER NOT NULL\n" +
                        ")",
            )
        },
        5 to { db ->
            db.execSQL(
                "CREATE TABLE verified_identities (\n" +
                        "  name         TEXT    NOT NULL,\n" +
                        "  device_id    INTEGER NOT NULL,\n" +
                        "  identity_key BLOB    NOT NULL,\n" +
                        "  verified_at  INTEGER NOT NULL,\n" +
                        "  PRIMARY KEY (name, device_id)\n" +
                        ")",
            )
        },
        6 to { db ->
            db.execSQL(
                "CREATE TABLE own_sender_certificate (\n" +
                        "  id          INTEGER PRIMARY KEY CHECK (id = 1),\n" +
                        "  certificate BLOB    NOT NULL,\n" +
                        "  expires_at  INTEGER NOT NULL\n" +
                        ")",
            )
        },
    )

    /**
     * This runs on the object's first use; a failure is only logged, and initialization continues.
     */
    init {
        runCatching { System.loadLibrary("sqlcipher") }
            .onFailure { Log.w(TAG, "System.loadLibrary(sqlcipher): ${it.javaClass.simpleName}") }
    }

    /**
     * Double-checked locking: concurrent first callers still produce only one connection, because
     * the second check happens inside the lock.
     */
    fun open(context: Context): SQLiteDatabase =
        instance ?: synchronized(this) {
            instance ?: openInternal(context.applicationContext).also { instance = it }
        }

    /**
     * After this, open fetches the key again and reopens the file.
     */
    fun close() {
        synchronized(this) {
            instance?.close()
            instance = null
        }
    }

    private fun openInternal(context: Context): SQLiteDatabase {
        val keyManager = DatabaseKeyManager(context)
        // The failure is recorded with KeyLossRecord and then rethrown unchanged to the caller.
        val databaseKey = try {
            keyManager.keyFor(SirrDatabase.CRYPTO)
        } catch (keyFailure: DatabaseKeyUnavailableException) {
            KeyLossRecord.write(context, SirrDatabase.CRYPTO, keyFailure)
            throw keyFailure
        }
        val file = SirrDatabase.CRYPTO.databaseFile(context)
        // A key reported as CREATED cannot match data written under an earlier key, so a non-empty
        // file leads to a KEY_MISSING failure instead of an open. The key is zeroed first because
        // this throw happens before the finally below is reached. An absent or empty file passes
        // and is created.
        if (databaseKey.status == KeyStatus.CREATED && file.exists() && file.length() > 0L) {
            databaseKey.key.fill(0)
            throw DatabaseKeyUnavailableException(
                message = "New key created while crypto data exists; refusing to delete it",
                reason = KeyLossReason.KEY_MISSING,
            )
        }
        Log.i(TAG, "crypto db key status=${databaseKey.status}")
        // The finally zeroes the key whether the open succeeds or throws.
        try {
            return openEncrypted(file, databaseKey.key)
        } finally {
            databaseKey.key.fill(0)
        }
    }

    internal fun openEncrypted(file: File, key: ByteArray): SQLiteDatabase {
        // A raw SQLCipher key is 256 bits, so any other length is rejected with
        // IllegalArgumentException.
        require(key.size == 32) { "SQLCipher raw key must be 32 bytes" }
        val passphrase = key.toSqlCipherRawKey().toByteArray(Charsets.US_ASCII)
        try {
            val db = SQLiteDatabase.openOrCreateDatabase(file, passphrase, null, null)
            try {
                db.rawQuery("PRAGMA secure_delete = ON", null).use { it.moveToFirst() }
                migrate(db)
                return db
            } catch (migrationFailure: Throwable) {
                db.close()
                throw migrationFailure
            }
        } finally {
            passphrase.fill(0)
        }
    }

    private fun migrate(db: SQLiteDatabase) {
        // This is checked on every open, so a gap such as 1, 2, 4 fails before the file is
        // touched.
        require(MIGRATIONS.keys.sorted() == (1..SCHEMA_VERSION).toList()) {
            "crypto db migrations must be contiguous 1..$SCHEMA_VERSION"
        }
        val current = db.version
        // A file written by a newer schema throws IllegalStateException and is left unchanged.
        check(current <= SCHEMA_VERSION) {
            "crypto db is version $current, this build supports $SCHEMA_VERSION; refusing to downgrade"
        }
        // A new file reports version 0 and runs all six steps.
        if (current == SCHEMA_VERSION) return
        // All steps and the version change commit together. If any step throws, endTransaction
        // without setTransactionSuccessful rolls back, and the version stays at current.
        db.beginTransaction()
        try {
            for (target in current + 1..SCHEMA_VERSION) {
                (MIGRATIONS[target] ?: error("missing crypto db migration $target")).invoke(db)
            }
            db.version = SCHEMA_VERSION
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        // For a new file this logs "crypto db migrated 0 -> 6".
        Log.i(TAG, "crypto db migrated $current -> $SCHEMA_VERSION")
    }

    /**
     * Deletes whichever of the four paths exist. Unlike LocalAccountWipe.removeFiles, it does not
     * check the delete results and never throws for a file that remains.
     */
    internal fun deleteDatabaseFiles(file: File) {
        listOf(file, File(file.path + "-wal"), File(file.path + "-shm"), File(file.path + "-journal"))
            .filter { it.exists() }
            .forEach { it.delete() }
    }
}
