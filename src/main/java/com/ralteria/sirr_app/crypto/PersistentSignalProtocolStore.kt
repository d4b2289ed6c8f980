/*
 * Keeps every piece of libsignal protocol state in an encrypted SQLite database: the local
 * identity, peer identity keys with an acknowledgement flag, one-time, signed and Kyber prekeys,
 * sessions and sender keys. Instances come only from openOrCreate, which makes sure the single
 * local_identity row with id 1 exists, because getIdentityKeyPair and getLocalRegistrationId fail
 * without it. Most writes go through replace, which overwrites a conflicting row. Most reads go
 * through cursor helpers that return null when no row matches. Callers can group several calls
 * atomically with inTransaction.
 */
package com.ralteria.sirr_app.crypto

import android.content.ContentValues
import net.zetetic.database.sqlcipher.SQLiteDatabase
import org.signal.libsignal.protocol.IdentityKey
import org.signal.libsignal.protocol.IdentityKeyPair
import org.signal.libsignal.protocol.InvalidKeyIdException
import org.signal.libsignal.protocol.NoSessionException
import org.signal.libsignal.protocol.ReusedBaseKeyException
import org.signal.libsignal.protocol.SignalProtocolAddress
import org.signal.libsignal.protocol.ecc.ECPublicKey
import org.signal.libsignal.protocol.groups.state.SenderKeyRecord
import org.signal.libsignal.protocol.state.IdentityKeyStore
import org.signal.libsignal.protocol.state.KyberPreKeyRecord
import org.signal.libsignal.protocol.state.PreKeyRecord
import org.signal.libsignal.protocol.state.SessionRecord
import org.signal.libsignal.protocol.state.SignalProtocolStore
import org.signal.libsignal.protocol.state.SignedPreKeyRecord
import org.signal.libsignal.protocol.util.KeyHelper
import java.util.UUID

/**
 * libsignal's [SignalProtocolStore], persisted in the encrypted database.
 *
 * Identity trust: a *changed* key is saved and loaded normally, but [saveIdentity]
 * reports [IdentityKeyStore.IdentityChange.REPLACED_EXISTING] and marks the identity
 * unacknowledged; sending to it is untrusted until the user acknowledges.
 * *Incoming* messages from a changed identity are always trusted.
 */
class PersistentSignalProtocolStore private constructor(private val db: SQLiteDatabase) :
    SignalProtocolStore {

    /** Address whose identity was most recently *changed* (not first-seen) by [saveIdentity]. */
    @Volatile
    var lastReplacedIdentity: SignalProtocolAddress? = null

    /** Runs [block] inside a single SQLite transaction. */
    fun <T> inTransaction(block: () -> T): T {
        // If block throws, setTransactionSuccessful is skipped, so endTransaction in the finally
        // rolls back every write made inside block and the exception still propagates.
        db.beginTransaction()
        try {
            val result = block()
            db.setTransactionSuccessful()
            return result
        } finally {
            db.endTransaction()
        }
    }

    // --- Identity ---

    override fun getIdentityKeyPair(): IdentityKeyPair =
        db.rawQuery("SELECT identity_key_pair FROM local_identity WHERE id = 1", null).use { c ->
            check(c.moveToFirst()) { "local identity missing" }
            // The stored blob is parsed back into a key pair; the check above throws
            // IllegalStateException if row 1 was never created.
            IdentityKeyPair(c.getBlob(0))
        }

    /**
     * Needs the same local_identity row 1 that openOrCreate inserts on first run.
     */
    override fun getLocalRegistrationId(): Int =
        db.rawQuery("SELECT registration_id FROM local_identity WHERE id = 1", null).use { c ->
            check(c.moveToFirst()) { "local identity missing" }
            c.getInt(0)
        }

    /**
     * Returns one of three outcomes. First save of key A for an address inserts an acknowledged
     * row and returns NEW_OR_UNCHANGED. Saving A again writes nothing. Saving a different key B
     * overwrites the row, clears acknowledged and returns REPLACED_EXISTING.
     */
    override fun saveIdentity(address: SignalProtocolAddress, identityKey: IdentityKey): IdentityKeyStore.IdentityChange {
        val existing = getIdentity(address)
        val now = System.currentTimeMillis()
        return when {
            existing == null -> {
                // First contact: stored as acknowledged.
                db.insertOrThrow("identities", null, ContentValues().apply {
                    put("name", address.name)
                    put("device_id", address.deviceId)
                    put("identity_key", identityKey.serialize())
                    put("acknowledged", 1)
                    put("first_seen_at", now)
                })
                IdentityKeyStore.IdentityChange.NEW_OR_UNCHANGED
            }
            // An unchanged key leaves the row alone, so an earlier unacknowledged change stays
            // pending until acknowledgeIdentity is called.
            existing == identityKey ->
                IdentityKeyStore.IdentityChange.NEW_OR_UNCHANGED
            else -> {
                // Save the new key so it is still usable; trust is what gets gated.
                lastReplacedIdentity = address
                db.update("identities", ContentValues().apply {
                    put("identity_key", identityKey.serialize())
                    // Setting acknowledged to 0 makes isTrustedIdentity return false for SENDING
                    // until acknowledgeIdentity sets it back to 1.
                    put("acknowledged", 0)
                    put("changed_at", now)
                }, "name = ? AND device_id = ?", arrayOf(address.name, address.deviceId.toString()))
                IdentityKeyStore.IdentityChange.REPLACED_EXISTING
            }
        }
    }

    /** Incoming: always trust (see class doc). Outgoing: trust only the key we know + acknowledged. */
    override fun isTrustedIdentity(
        address: SignalProtocolAddress, identityKey: IdentityKey, direction: IdentityKeyStore.Direction,
    ): Boolean {
        // With no row this is a first contact, and saveIdentity will store the key as
        // acknowledged.
        val row = identityRow(address) ?: return true // unknown identity is trusted
        return when (direction) {
            IdentityKeyStore.Direction.RECEIVING -> true
            // Both conditions must hold. With stored key B unacknowledged, checking B returns
            // false; after acknowledgeIdentity it returns true; checking any key other than B
            // returns false.
            IdentityKeyStore.Direction.SENDING -> row.key == identityKey && row.acknowledged
        }
    }

    /**
     * Returns the stored key whether or not it has been acknowledged.
     */
    override fun getIdentity(address: SignalProtocolAddress): IdentityKey? = identityRow(address)?.key

    /**
     * True only when a row exists with acknowledged cleared; a missing row gives null, which is
     * not false.
     */
    fun hasUnacknowledgedIdentityChange(address: SignalProtocolAddress): Boolean =
        identityRow(address)?.acknowledged == false

    /** Marks the stored identity for [address] as acknowledged by the user. */
    fun acknowledgeIdentity(address: SignalProtocolAddress) {
        // Acknowledges whatever key is stored at that moment; if no row matches, nothing is
        // updated.
        db.update("identities", ContentValues().apply { put("acknowledged", 1) },
            "name = ? AND device_id = ?", arrayOf(address.name, address.deviceId.toString()))
    }

    /**
     * One identities row, with its acknowledged flag already turned into a Boolean.
     */
    private class IdentityRow(val key: IdentityKey, val acknowledged: Boolean)

    /**
     * Only a stored value of exactly 1 counts as acknowledged; any other integer reads as false.
     */
    private fun identityRow(address: SignalProtocolAddress): IdentityRow? =
        db.rawQuery(
            "SELECT identity_key, acknowledged FROM identities WHERE name = ? AND device_id = ?",
            arrayOf(address.name, address.deviceId.toString()),
        ).use { c ->
            if (!c.moveToFirst()) null
            else IdentityRow(IdentityKey(c.getBlob(0)), c.getInt(1) == 1)
        }

    // --- PreKeys ---

    override fun loadPreKey(preKeyId: Int): PreKeyRecord =
        PreKeyRecord(blobById("prekeys", preKeyId) ?: throw InvalidKeyIdException("no prekey $preKeyId"))

    /**
     * Storing again under the same id overwrites the earlier record through replace.
     */
    override fun storePreKey(preKeyId: Int, record: PreKeyRecord) {
        replace(
            "prekeys",
            ContentValues().apply {
                put("id", preKeyId)
                put("record", record.serialize())
            },
        )
    }

    /**
     * Fetches the whole blob only to test whether the row exists.
     */
    override fun containsPreKey(preKeyId: Int): Boolean = blobById("prekeys", preKeyId) != null

    override fun removePreKey(preKeyId: Int) {
        // Deleting an id that does not exist removes nothing and raises no error.
        db.delete("prekeys", "id = ?", arrayOf(preKeyId.toString()))
    }

    /**
     * Counts every row in prekeys.
     */
    fun countPreKeys(): Int = count("prekeys", null)

    // --- Signed prekeys ---

    override fun loadSignedPreKey(signedPreKeyId: Int): SignedPreKeyRecord =
        SignedPreKeyRecord(
            blobById("signed_prekeys", signedPreKeyId) ?: throw InvalidKeyIdException("no signed prekey $signedPreKeyId"),
        )

    /**
     * Records come back in ascending id order.
     */
    override fun loadSignedPreKeys(): List<SignedPreKeyRecord> =
        allBlobs("SELECT record FROM signed_prekeys ORDER BY id").map(::SignedPreKeyRecord)

    override fun storeSignedPreKey(signedPreKeyId: Int, record: SignedPreKeyRecord) {
        replace(
            "signed_prekeys",
            ContentValues().apply {
                put("id", signedPreKeyId)
                put("record", record.serialize())
                // created_at is reset each time, including when an existing id is overwritten.
                put("created_at", System.currentTimeMillis())
            },
        )
    }

    override fun containsSignedPreKey(signedPreKeyId: Int): Boolean = blobById("signed_prekeys", signedPreKeyId) != null

    override fun removeSignedPreKey(signedPreKeyId: Int) {
        db.delete("signed_prekeys", "id = ?", arrayOf(signedPreKeyId.toString()))
    }

    // --- Kyber (post-quantum) prekeys ---

    override fun loadKyberPreKey(kyberPreKeyId: Int): KyberPreKeyRecord =
        KyberPreKeyRecord(
            blobById("kyber_prekeys", kyberPreKeyId) ?: throw InvalidKeyIdException("no kyber prekey $kyberPreKeyId"),
        )

    override fun loadKyberPreKeys(): List<KyberPreKeyRecord> =
        allBlobs("SELECT record FROM kyber_prekeys ORDER BY id").map(::KyberPreKeyRecord)

    /**
     * Keys stored here are one-time keys, so markKyberPreKeyUsed deletes them on first use.
     */
    override fun storeKyberPreKey(kyberPreKeyId: Int, record: KyberPreKeyRecord) {
        storeKyber(kyberPreKeyId, record, lastResort = false)
    }

    /**
     * Keys stored here survive use and are checked for base-key reuse instead.
     */
    fun storeLastResortKyberPreKey(kyberPreKeyId: Int, record: KyberPreKeyRecord) {
        storeKyber(kyberPreKeyId, record, lastResort = true)
    }

    private fun storeKyber(id: Int, record: KyberPreKeyRecord, lastResort: Boolean) {
        replace(
            "kyber_prekeys",
            ContentValues().apply {
                put("id", id)
                put("record", record.serialize())
                // The 0/1 flag is read by markKyberPreKeyUsed and by countOneTimeKyberPreKeys.
                put("last_resort", if (lastResort) 1 else 0)
                put("created_at", System.currentTimeMillis())
            },
        )
    }

    override fun containsKyberPreKey(kyberPreKeyId: Int): Boolean = blobById("kyber_prekeys", kyberPreKeyId) != null

    /**
     * The lookup yields null when no row exists, and the elvis then throws InvalidKeyIdException;
     * otherwise the flag selects one of the two branches below.
     */
    override fun markKyberPreKeyUsed(kyberPreKeyId: Int, signedPreKeyId: Int, baseKey: ECPublicKey) {
        val lastResort = db.rawQuery(
            "SELECT last_resort FROM kyber_prekeys WHERE id = ?",
            arrayOf(kyberPreKeyId.toString()),
        ).use { c -> if (c.moveToFirst()) c.getInt(0) == 1 else null }
            ?: throw InvalidKeyIdException("no kyber prekey $kyberPreKeyId")
        // A one-time key is deleted here, so a second use of the same id throws
        // InvalidKeyIdException at the lookup above.
        if (!lastResort) {
            db.delete("kyber_prekeys", "id = ?", arrayOf(kyberPreKeyId.toString()))
            return
        }
        // Last-resort keys are kept; a base key already seen with them is rejected.
        val inserted = db.insertWithOnConflict(
            "kyber_base_keys_seen", null,
            ContentValues().apply {
                put("kyber_prekey_id", kyberPreKeyId)
                put("signed_prekey_id", signedPreKeyId)
                put("base_key", baseKey.serialize())
            },
            SQLiteDatabase.CONFLICT_IGNORE,
        )
        // With CONFLICT_IGNORE, -1 means the row was not inserted because a constraint on
        // kyber_base_keys_seen rejected it. That is treated as this base key already having been
        // used with the key.
        if (inserted == -1L) throw ReusedBaseKeyException()
    }

    /**
     * Also drops the seen base keys recorded for this id, so a later key stored under the same id
     * starts with no reuse history.
     */
    fun removeKyberPreKey(kyberPreKeyId: Int) {
        db.delete("kyber_prekeys", "id = ?", arrayOf(kyberPreKeyId.toString()))
        db.delete("kyber_base_keys_seen", "kyber_prekey_id = ?", arrayOf(kyberPreKeyId.toString()))
    }

    /**
     * Counts only one-time keys; last-resort keys are excluded.
     */
    fun countOneTimeKyberPreKeys(): Int = count("kyber_prekeys", "last_resort = 0")

    // --- Sessions ---

    override fun loadSession(address: SignalProtocolAddress): SessionRecord? = sessionBlob(address)?.let(::SessionRecord)

    /**
     * Keeps the order of addresses, and fails the whole call with NoSessionException if any one of
     * them lacks a session.
     */
    override fun loadExistingSessions(addresses: List<SignalProtocolAddress>): List<SessionRecord> =
        addresses.map { address ->
            SessionRecord(
                sessionBlob(address) ?: throw NoSessionException("no session for $address"),
            )
        }

    /**
     * Excludes device 1; with sessions for devices 1, 2 and 3 under a name this returns [2, 3].
     */
    override fun getSubDeviceSessions(name: String): List<Int> =
        db.rawQuery(
            "SELECT device_id FROM sessions WHERE name = ? AND device_id != ?",
            arrayOf(name, DEFAULT_DEVICE_ID.toString()),
        ).use { c ->
            buildList {
                while (c.moveToNext()) add(c.getInt(0))
            }
        }

    /**
     * replace overwrites an existing row only where it conflicts with a key constraint of the
     * sessions table.
     */
    override fun storeSession(address: SignalProtocolAddress, record: SessionRecord) {
        replace(
            "sessions",
            ContentValues().apply {
                put("name", address.name)
                put("device_id", address.deviceId)
                put("record", record.serialize())
            },
        )
    }

    override fun containsSession(address: SignalProtocolAddress): Boolean = sessionBlob(address) != null

    override fun deleteSession(address: SignalProtocolAddress) {
        db.delete("sessions", "name = ? AND device_id = ?", arrayOf(address.name, address.deviceId.toString()))
    }

    override fun deleteAllSessions(name: String) {
        // Removes the sessions for every device under that name, including device 1.
        db.delete("sessions", "name = ?", arrayOf(name))
    }

    private fun sessionBlob(address: SignalProtocolAddress): ByteArray? =
        db.rawQuery(
            "SELECT record FROM sessions WHERE name = ? AND device_id = ?",
            arrayOf(address.name, address.deviceId.toString()),
        ).use { c -> if (c.moveToFirst()) c.getBlob(0) else null }

    // --- Sender keys ---

    override fun storeSenderKey(sender: SignalProtocolAddress, distributionId: UUID, record: SenderKeyRecord) {
        // The UUID is stored in its string form, which is the same form loadSenderKey matches on.
        replace(
            "sender_keys",
            ContentValues().apply {
                put("name", sender.name)
                put("device_id", sender.deviceId)
                put("distribution_id", distributionId.toString())
                put("record", record.serialize())
            },
        )
    }

    override fun loadSenderKey(sender: SignalProtocolAddress, distributionId: UUID): SenderKeyRecord? =
        db.rawQuery(
            "SELECT record FROM sender_keys WHERE name = ? AND device_id = ? AND distribution_id = ?",
            arrayOf(sender.name, sender.deviceId.toString(), distributionId.toString()),
        ).use { c -> if (c.moveToFirst()) SenderKeyRecord(c.getBlob(0)) else null }

    // --- Helpers ---

    private fun replace(table: String, values: ContentValues) {
        // A row that conflicts on a unique key is deleted and the new one inserted; the returned
        // row id is ignored.
        db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * The table name is put into the SQL text, and only the id is bound, so callers pass literal
     * table names.
     */
    private fun blobById(table: String, id: Int): ByteArray? =
        db.rawQuery("SELECT record FROM $table WHERE id = ?", arrayOf(id.toString())).use { c ->
            if (c.moveToFirst()) c.getBlob(0) else null
        }

    /**
     * Takes complete SQL with no bound arguments and reads column 0 of every row as a blob.
     */
    private fun allBlobs(sql: String): List<ByteArray> =
        db.rawQuery(sql, null).use { c ->
            buildList {
                while (c.moveToNext()) add(c.getBlob(0))
            }
        }

    private fun count(table: String, where: String?): Int {
        // For example, "last_resort = 0" on kyber_prekeys gives "SELECT count(*) FROM
        // kyber_prekeys WHERE last_resort = 0".
        val clause = if (where == null) "" else " WHERE $where"
        return db.rawQuery("SELECT count(*) FROM $table$clause", null).use { c ->
            c.moveToFirst()
            // count(*) always returns exactly one row, so column 0 can be read right after
            // moveToFirst.
            c.getInt(0)
        }
    }

    companion object {
        /**
         * Device id that getSubDeviceSessions leaves out.
         */
        private const val DEFAULT_DEVICE_ID = 1

        /** Opens the store, generating the local identity + registration ID on first run. */
        fun openOrCreate(db: SQLiteDatabase): PersistentSignalProtocolStore {
            val store = PersistentSignalProtocolStore(db)
            db.beginTransaction()
            try {
                // The check and the insert share one transaction, so the first run stores exactly
                // one identity row and later runs leave the existing identity unchanged.
                if (!store.hasLocalIdentity()) {
                    db.insertOrThrow(
                        "local_identity",
                        null,
                        ContentValues().apply {
                            put("id", 1)
                            put("identity_key_pair", IdentityKeyPair.generate().serialize())
                            // The registration id is generated once and stored next to the key
                            // pair it belongs to.
                            put("registration_id", KeyHelper.generateRegistrationId(false))
                            put("created_at", System.currentTimeMillis())
                        },
                    )
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            return store
        }
    }

    /**
     * True as soon as the row with id 1 exists; its columns are not read.
     */
    private fun hasLocalIdentity(): Boolean =
        db.rawQuery("SELECT 1 FROM local_identity WHERE id = 1", null).use { it.moveToFirst() }
}
