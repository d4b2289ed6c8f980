/*
 * Backs the app's crypto service with libsignal over an encrypted SQLite database that is opened
 * lazily and cached together with the protocol store. Each public method runs inside guarded,
 * which turns library and storage failures into SirrCryptoException codes. The account's own
 * values (device id, account id, auth token, profile key, id counters, active pre-key ids) sit in
 * a key/value meta table, read through meta and written through putMeta. Calls have an order:
 * initialize must come before any call that goes through store(), prepareRegistration before
 * completeRegistration, and completeRegistration before sealed sending, sealed receiving or safety
 * numbers. A sealed message from the relay is decrypted and written to received_staging in one
 * step, and it stays there until releaseStaged removes it.
 */
package com.ralteria.sirr_app.crypto

import android.content.ContentValues
import android.database.SQLException
import com.ralteria.sirr_app.storage.DatabaseKeyUnavailableException
import java.util.UUID
import net.zetetic.database.sqlcipher.SQLiteDatabase
import org.signal.libsignal.metadata.InvalidMetadataMessageException
import org.signal.libsignal.metadata.InvalidMetadataVersionException
import org.signal.libsignal.metadata.ProtocolDuplicateMessageException
import org.signal.libsignal.metadata.ProtocolException
import org.signal.libsignal.metadata.ProtocolInvalidKeyException
import org.signal.libsignal.metadata.ProtocolInvalidKeyIdException
import org.signal.libsignal.metadata.ProtocolNoSessionException
import org.signal.libsignal.metadata.ProtocolUntrustedIdentityException
import org.signal.libsignal.metadata.SealedSessionCipher
import org.signal.libsignal.metadata.SelfSendException
import org.signal.libsignal.metadata.certificate.CertificateValidator
import org.signal.libsignal.metadata.certificate.InvalidCertificateException
import org.signal.libsignal.metadata.certificate.SenderCertificate
import org.signal.libsignal.protocol.DuplicateMessageException
import org.signal.libsignal.protocol.IdentityKey
import org.signal.libsignal.protocol.InvalidKeyException
import org.signal.libsignal.protocol.InvalidKeyIdException
import org.signal.libsignal.protocol.InvalidMessageException
import org.signal.libsignal.protocol.InvalidVersionException
import org.signal.libsignal.protocol.LegacyMessageException
import org.signal.libsignal.protocol.NoSessionException
import org.signal.libsignal.protocol.SessionBuilder
import org.signal.libsignal.protocol.SessionCipher
import org.signal.libsignal.protocol.SignalProtocolAddress
import org.signal.libsignal.protocol.UntrustedIdentityException
import org.signal.libsignal.protocol.ecc.ECKeyPair
import org.signal.libsignal.protocol.ecc.ECPublicKey
import org.signal.libsignal.protocol.fingerprint.Fingerprint
import org.signal.libsignal.protocol.fingerprint.NumericFingerprintGenerator
import org.signal.libsignal.protocol.kem.KEMKeyPair
import org.signal.libsignal.protocol.kem.KEMKeyType
import org.signal.libsignal.protocol.kem.KEMPublicKey
import org.signal.libsignal.protocol.message.CiphertextMessage
import org.signal.libsignal.protocol.message.PreKeySignalMessage
import org.signal.libsignal.protocol.message.SignalMessage
import org.signal.libsignal.protocol.state.KyberPreKeyRecord
import org.signal.libsignal.protocol.state.PreKeyBundle
import org.signal.libsignal.protocol.state.PreKeyRecord
import org.signal.libsignal.protocol.state.SignedPreKeyRecord
import org.signal.libsignal.zkgroup.InvalidInputException
import org.signal.libsignal.zkgroup.profiles.ProfileKey

/**
 * [SirrCryptoService] on libsignal, kept in the crypto database through
 * [PersistentSignalProtocolStore]. The account's own values live in the database's `meta` table.
 *
 * [databaseOpener] opens the crypto database. [databaseWipe] is the local wipe: it removes the
 * database and its key, so the next open makes a new one and [initialize] a new identity.
 * Every call runs on the crypto worker, one at a time; libsignal and storage failures leave as
 * [SirrCryptoException] with the code the channel hands to Dart.
 */
class LibsignalCryptoService(
    private val databaseWipe: () -> Unit,
    private val databaseOpener: () -> SQLiteDatabase,
) : SirrCryptoService {

    /**
     * Opened on the first db() call and kept; wipeLocalAccount sets it back to null so that the
     * next call opens the database again through databaseOpener.
     */
    private var database: SQLiteDatabase? = null
    /**
     * Stays null until store() or initialize opens the store; both then hand out this same
     * instance.
     */
    private var openStore: PersistentSignalProtocolStore? = null

    /**
     * A failure inside databaseOpener reaches the caller through guarded, so
     * DatabaseKeyUnavailableException arrives as KEYSTORE_UNAVAILABLE and nothing is cached.
     */
    private fun db(): SQLiteDatabase = database ?: databaseOpener().also { database = it }

    /**
     * The identity counts as present exactly when the local_identity row with id 1 exists;
     * moveToFirst is true only when the query returned that row.
     */
    private fun hasIdentity(): Boolean =
        db().rawQuery("SELECT 1 FROM local_identity WHERE id = 1", null).use { it.moveToFirst() }

    /** The protocol store of an initialized device: opening it never makes an identity here. */
    private fun store(): PersistentSignalProtocolStore = openStore ?: run {
        // The check runs only while no store is cached. Once openStore is set it is reused without
        // querying the table again.
        if (!hasIdentity()) throw SirrCryptoException(CryptoErrorCode.NOT_INITIALIZED, "no local identity")
        PersistentSignalProtocolStore.openOrCreate(db()).also { openStore = it }
    }

    // --- Identity ---

    override fun localIdentity(): LocalIdentityInfo? = guarded { if (hasIdentity()) info(store()) else null }

    /** Makes the identity on first call; later calls give the same one. */
    override fun initialize(): LocalIdentityInfo = guarded {
        // Unlike store(), this skips the identity check, so it is the one path that opens the
        // store on a fresh database. A cached store is reused, which is why repeated calls report
        // the same identity.
        val store = openStore ?: PersistentSignalProtocolStore.openOrCreate(db()).also { openStore = it }
        // DEVICE_ID is written only when it is missing, so a stored value is never overwritten;
        // deviceId() falls back to the same primary id when the entry is absent.
        if (meta(DEVICE_ID) == null) putMeta(DEVICE_ID, PRIMARY_DEVICE_ID.toString())
        info(store)
    }

    /**
     * accountId comes out empty until completeRegistration has stored ACCOUNT_ID.
     */
    private fun info(store: PersistentSignalProtocolStore) = LocalIdentityInfo(
        accountId = meta(ACCOUNT_ID) ?: "",
        deviceId = deviceId(),
        registrationId = store.localRegistrationId,
        identityKey = store.identityKeyPair.publicKey.serialize(),
    )

    /**
     * A stored value that is not numeric throws NumberFormatException, which is an
     * IllegalArgumentException, so guarded reports it as INVALID_ARGUMENT.
     */
    private fun deviceId(): Int = meta(DEVICE_ID)?.toInt() ?: PRIMARY_DEVICE_ID

    override fun wipeLocalAccount() = guarded {
        // Both caches are dropped before the wipe, so no later call can use a handle to the
        // removed database. After the wipe, store() answers NOT_INITIALIZED until initialize runs
        // again.
        openStore = null
        database = null
        databaseWipe()
    }

    // --- Pre-keys ---

    override fun generatePreKeyUpload(oneTimeCount: Int, kyberCount: Int): PreKeyUpload = guarded {
        // store() fails with NOT_INITIALIZED before any key or counter is touched.
        val store = store()
        store.inTransaction {
            val now = System.currentTimeMillis()
            // This may generate and store a new signed pair when the current one is missing or too
            // old, so every upload carries a pair that is still within its age limit.
            val (signed, lastResort) = currentSignedPair(store, now)
            // Ids come from the NEXT_PREKEY_ID counter. With the counter at 5 and oneTimeCount 3,
            // the keys get ids 5, 6 and 7 and the counter is left at 8; a count of 0 gives the
            // empty range 1..0, so no keys are made.
            val oneTime = (1..oneTimeCount).map {
                val id = nextId(NEXT_PREKEY_ID)
                val pair = ECKeyPair.generate()
                // The full record, private half included, stays in the store; only the id and the
                // serialized public key go into the upload.
                store.storePreKey(id, PreKeyRecord(id, pair))
                OneTimePreKeyPublic(id, pair.publicKey.serialize())
            }
            PreKeyUpload(
                registrationId = store.localRegistrationId,
                identityKey = store.identityKeyPair.publicKey.serialize(),
                signedPreKey = signed.toPublic(),
                lastResortKyberPreKey = lastResort.toPublic(),
                oneTimePreKeys = oneTime,
                oneTimeKyberPreKeys = (1..kyberCount).map { newKyber(store, lastResort = false, now).toPublic() },
            )
        }
    }

    /**
     * Reports what remains of both one-time pools, so the caller can decide whether a refill
     * through generatePreKeyUpload is needed.
     */
    override fun preKeyCounts(): PreKeyCounts = guarded {
        val store = store()
        PreKeyCounts(store.countPreKeys(), store.countOneTimeKyberPreKeys())
    }

    override fun confirmSignedPreKeysUploaded(signedPreKeyId: Int, lastResortKyberPreKeyId: Int) = guarded {
        val store = store()
        // Both ids must name stored records. A confirmation for keys that were never generated
        // fails with INVALID_KEY, and the active ids in meta stay as they were.
        if (!store.containsSignedPreKey(signedPreKeyId) || !store.containsKyberPreKey(lastResortKyberPreKeyId)) {
            throw SirrCryptoException(CryptoErrorCode.INVALID_KEY, "no such signed or last-resort pre-key")
        }
        // These two meta entries are the values that signedPreKeysForUpload compares against the
        // current pair.
        putMeta(ACTIVE_SIGNED_PREKEY_ID, signedPreKeyId.toString())
        putMeta(ACTIVE_LAST_RESORT_KYBER_ID, lastResortKyberPreKeyId.toString())
    }

    /** The current pair; it needs an upload until the server has confirmed that very pair. */
    override fun signedPreKeysForUpload(nowMillis: Long): SignedPreKeyRotation = guarded {
        val store = store()
        store.inTransaction {
            // Like the upload path, this can rotate the pair inside the transaction, so asking for
            // a rotation can itself create the new keys.
            val (signed, lastResort) = currentSignedPair(store, nowMillis)
            // Before the first confirmation both meta entries are null and never equal a string,
            // so needsUpload is true. If the confirmed signed id is "3" and a rotation made id 4,
            // it is true again until id 4 is confirmed.
            SignedPreKeyRotation(
                signedPreKey = signed.toPublic(),
                lastResortKyberPreKey = lastResort.toPublic(),
                needsUpload = meta(ACTIVE_SIGNED_PREKEY_ID) != signed.id.toString() ||
                    meta(ACTIVE_LAST_RESORT_KYBER_ID) != lastResort.id.toString(),
            )
        }
    }

    /** The newest signed and last-resort Kyber pre-keys, or a new pair once they are missing or too old. */
    private fun currentSignedPair(
        store: PersistentSignalProtocolStore,
        nowMillis: Long,
    ): Pair<SignedPreKeyRecord, KyberPreKeyRecord> {
        // The last record loaded is the one whose age is checked.
        val signed = store.loadSignedPreKeys().lastOrNull()
        // max over no rows still returns one row holding NULL, which is why isNull is checked and
        // mapped to null.
        val lastResortId = db().rawQuery("SELECT max(id) FROM kyber_prekeys WHERE last_resort = 1", null)
            .use { c -> if (c.moveToFirst() && !c.isNull(0)) c.getInt(0) else null }
        // Both halves must exist and the signed key must be younger than the limit. A key made at
        // time t is reused at t plus six days, but at exactly t plus seven days the difference
        // equals the limit, so a new pair is made. If either half is missing, both are replaced.
        if (signed != null && lastResortId != null && nowMillis - signed.timestamp < SIGNED_PREKEY_MAX_AGE_MS) {
            return signed to store.loadKyberPreKey(lastResortId)
        }
        val id = nextId(NEXT_SIGNED_PREKEY_ID)
        val pair = ECKeyPair.generate()
        // The public key is signed with the identity private key, so a peer can check it against
        // the identity key in the bundle.
        val signature = store.identityKeyPair.privateKey.calculateSignature(pair.publicKey.serialize())
        val record = SignedPreKeyRecord(id, nowMillis, pair, signature)
        store.storeSignedPreKey(id, record)
        // A new signed key always comes with a new last-resort Kyber key, so the two rotate
        // together and share the same timestamp.
        return record to newKyber(store, lastResort = true, nowMillis)
    }

    private fun newKyber(store: PersistentSignalProtocolStore, lastResort: Boolean, nowMillis: Long): KyberPreKeyRecord {
        // Kyber ids have their own counter, shared by last-resort and one-time keys, so no two
        // Kyber records get the same id.
        val id = nextId(NEXT_KYBER_PREKEY_ID)
        val pair = KEMKeyPair.generate(KEMKeyType.KYBER_1024)
        val signature = store.identityKeyPair.privateKey.calculateSignature(pair.publicKey.serialize())
        val record = KyberPreKeyRecord(id, nowMillis, pair, signature)
        // Which store method is called decides whether the record counts as last-resort; only
        // last-resort records are found by the max(id) query in currentSignedPair.
        if (lastResort) store.storeLastResortKyberPreKey(id, record) else store.storeKyberPreKey(id, record)
        return record
    }

    private fun nextId(counter: String): Int {
        // A missing counter starts at 1. The current value is returned and the next one stored, so
        // a first call returns 1 and leaves "2".
        val id = meta(counter)?.toInt() ?: 1
        putMeta(counter, (id + 1).toString())
        return id
    }

    /**
     * Only the id, public key and signature are copied out; the private key never leaves the
     * store.
     */
    private fun SignedPreKeyRecord.toPublic() = SignedPreKeyPublic(id, keyPair.publicKey.serialize(), signature)

    private fun KyberPreKeyRecord.toPublic() = KyberPreKeyPublic(id, keyPair.publicKey.serialize(), signature)

    // --- Trust ---

    /** Null until the account is registered and [peer]'s identity is known. */
    override fun safetyNumber(peer: PeerAddress): SafetyNumber? = guarded {
        // store() comes first, so an uninitialized device fails with NOT_INITIALIZED instead of
        // answering null.
        val store = store()
        val address = peer.address()
        // Null when the account has no id yet or no identity key is stored for the peer.
        val fingerprint = fingerprint(store, peer) ?: return@guarded null
        // verified is true only when a verification row exists and its key bytes equal the current
        // identity's bytes; a missing current identity never compares equal.
        SafetyNumber(
            digits = fingerprint.displayableFingerprint.displayText,
            qrPayload = fingerprint.scannableFingerprint.serialized,
            verified = db().rawQuery(
                "SELECT identity_key FROM verified_identities WHERE name = ? AND device_id = ?",
                arrayOf(peer.name, peer.deviceId.toString()),
            ).use { c -> c.moveToFirst() && c.getBlob(0).contentEquals(store.getIdentity(address)?.serialize()) },
            changedUnacknowledged = store.hasUnacknowledgedIdentityChange(address),
        )
    }

    private fun fingerprint(store: PersistentSignalProtocolStore, peer: PeerAddress): Fingerprint? {
        // The registered account id stands for this side in the fingerprint, so none can be
        // computed before registration.
        val accountId = meta(ACCOUNT_ID) ?: return null
        val theirs = store.getIdentity(peer.address()) ?: return null
        // Both sides must use the same iteration count, version and identifiers, or the digits and
        // QR payload they compute will not match.
        return NumericFingerprintGenerator(FINGERPRINT_ITERATIONS).createFor(
            FINGERPRINT_VERSION,
            accountId.toByteArray(Charsets.UTF_8), store.identityKeyPair.publicKey,
            peer.name.toByteArray(Charsets.UTF_8), theirs,
        )
    }

    override fun identityStatus(peer: PeerAddress): IdentityStatus = guarded {
        val store = store()
        val address = peer.address()
        // The identity key bytes are null when no identity is stored for the peer.
        IdentityStatus(store.getIdentity(address)?.serialize(), store.hasUnacknowledgedIdentityChange(address))
    }

    /** Verification holds the key it was given for, so a changed key is no longer verified. */
    override fun setSafetyNumberVerified(peer: PeerAddress, verified: Boolean) = guarded {
        val store = store()
        val where = arrayOf(peer.name, peer.deviceId.toString())
        // Unverifying deletes any row for the peer; when there is no row the delete simply removes
        // nothing.
        if (!verified) {
            db().delete("verified_identities", "name = ? AND device_id = ?", where)
            return@guarded
        }
        // A peer whose key was never seen cannot be marked verified, because there is no key to
        // record.
        val key = store.getIdentity(peer.address())
            ?: throw SirrCryptoException(CryptoErrorCode.INVALID_STATE, "no identity known for the peer")
        // With CONFLICT_REPLACE, a row that clashes on a unique constraint is replaced, so
        // verifying again stores the current key and time.
        db().insertWithOnConflict(
            "verified_identities", null,
            ContentValues().apply {
                put("name", peer.name)
                put("device_id", peer.deviceId)
                put("identity_key", key.serialize())
                put("verified_at", System.currentTimeMillis())
            },
            SQLiteDatabase.CONFLICT_REPLACE,
        )
        // insertWithOnConflict returns a row id, so Unit is given explicitly as the block's value.
        Unit
    }

    /** A payload that does not parse, or has another version, is refused like a wrong one. */
    override fun confirmSafetyNumberScan(peer: PeerAddress, scanned: ByteArray): Boolean = guarded {
        // Unregistered or unknown peers give false rather than an error.
        val fingerprint = fingerprint(store(), peer) ?: return@guarded false
        // runCatching catches the parse and version failures of compareTo, so they never reach
        // guarded and come out as false.
        runCatching { fingerprint.scannableFingerprint.compareTo(scanned) }.getOrDefault(false)
    }

    override fun acknowledgeIdentity(peer: PeerAddress) = guarded { store().acknowledgeIdentity(peer.address()) }

    override fun hasSession(peer: PeerAddress): Boolean = guarded { store().containsSession(peer.address()) }

    // --- Sessions and messages ---

    override fun processPreKeyBundle(peer: PeerAddress, bundle: PeerPreKeyBundle) = guarded {
        val store = store()
        // A missing one-time pre-key id becomes NULL_PRE_KEY_ID, with a null key beside it. The
        // signed and Kyber keys are required, and a malformed key fails here, before any session
        // state is written.
        val libBundle = PreKeyBundle(
            bundle.registrationId,
            bundle.deviceId,
            bundle.preKeyId ?: PreKeyBundle.NULL_PRE_KEY_ID,
            bundle.preKey?.let(::ECPublicKey),
            bundle.signedPreKeyId,
            ECPublicKey(bundle.signedPreKey),
            bundle.signedPreKeySignature,
            IdentityKey(bundle.identityKey),
            bundle.kyberPreKeyId,
            KEMPublicKey(bundle.kyberPreKey),
            bundle.kyberPreKeySignature,
        )
        // Processing the bundle writes the new session, and an untrusted identity fails here as
        // UNTRUSTED_IDENTITY.
        store.inTransaction { SessionBuilder(store, peer.address()).process(libBundle) }
    }

    override fun encrypt(peer: PeerAddress, plaintext: ByteArray): Ciphertext = guarded {
        val store = store()
        store.inTransaction {
            val message = SessionCipher(store, peer.address()).encrypt(plaintext)
            // Any message type other than PREKEY_TYPE is reported as WHISPER.
            val type = if (message.type == CiphertextMessage.PREKEY_TYPE) CiphertextType.PREKEY else CiphertextType.WHISPER
            Ciphertext(type, message.serialize())
        }
    }

    override fun decrypt(peer: PeerAddress, ciphertext: Ciphertext): DecryptResult = guarded {
        val store = store()
        val address = peer.address()
        store.inTransaction {
            // The field is cleared first, so the comparison after decryption reflects only a
            // replacement made while decrypting this message.
            store.lastReplacedIdentity = null
            val cipher = SessionCipher(store, address)
            val plaintext = when (ciphertext.type) {
                CiphertextType.PREKEY -> cipher.decrypt(PreKeySignalMessage(ciphertext.body))
                CiphertextType.WHISPER -> cipher.decrypt(SignalMessage(ciphertext.body))
            }
            // Both flags are read after decryption, so they include any identity change this
            // message caused.
            DecryptResult(
                plaintext = plaintext,
                senderIdentityUnacknowledged = store.hasUnacknowledgedIdentityChange(address),
                identityChangedByThisMessage = store.lastReplacedIdentity == address,
            )
        }
    }

    // --- Registration ---

    /** Null until [completeRegistration] has run. */
    override fun deviceCredentials(): DeviceCredentials? = guarded {
        // Both entries are needed; a device that prepared registration but never completed it
        // still has no credentials.
        val accountId = meta(ACCOUNT_ID) ?: return@guarded null
        val authToken = meta(AUTH_TOKEN) ?: return@guarded null
        DeviceCredentials(accountId, deviceId(), AccountSecrets.fromHex(authToken))
    }

    /** Without a [pin] there is no registration lock. */
    override fun prepareRegistration(
        username: String,
        pin: String?,
        oneTimeCount: Int,
        kyberCount: Int,
    ): RegistrationMaterial = guarded {
        // An invalid username fails here with SirrCryptoException, before any key or meta entry is
        // written.
        val parsed = AccountSecrets.username(username)
        // The lock key is derived from the PIN together with the username hash, so the same PIN
        // gives different keys for different names.
        val registrationLock = pin?.let { AccountSecrets.registrationLockKey(it, parsed.hash) }
        // This is the guarded public method; a SirrCryptoException from it passes through the
        // outer guarded unchanged.
        val upload = generatePreKeyUpload(oneTimeCount, kyberCount)
        val authToken = AccountSecrets.randomBytes(AUTH_TOKEN_BYTES)
        // Each call makes and stores a new token and hash, so only the material from the latest
        // call matches what is in meta.
        putMeta(AUTH_TOKEN, AccountSecrets.hex(authToken))
        putMeta(USERNAME_HASH, AccountSecrets.hex(parsed.hash))
        // profileKey() creates and stores the profile key on first use, so the access key is
        // derived from the key that is kept.
        RegistrationMaterial(
            upload = upload,
            username = parsed.canonical,
            usernameHash = parsed.hash,
            usernameProof = parsed.proof(),
            authToken = authToken,
            unidentifiedAccessKey = AccountSecrets.accessKey(profileKey()),
            registrationLock = registrationLock,
        )
    }

    override fun completeRegistration(accountId: String) = guarded {
        // The auth token written by prepareRegistration is the sign that registration was
        // prepared.
        if (meta(AUTH_TOKEN) == null) {
            throw SirrCryptoException(CryptoErrorCode.INVALID_STATE, "registration was not prepared")
        }
        putMeta(ACCOUNT_ID, accountId)
    }

    /** Null for a name that is not a valid username. */
    override fun usernameHash(username: String): ByteArray? = guarded {
        try {
            // Only SirrCryptoException means an invalid name; any other failure still goes through
            // guarded.
            AccountSecrets.username(username).hash
        } catch (invalid: SirrCryptoException) {
            null
        }
    }

    // --- Sealed sender ---

    override fun saveSenderCertificate(certificate: ByteArray, nowMillis: Long): Long = guarded {
        // The expiry is read from the certificate itself; bytes that do not parse fail with
        // INVALID_CERTIFICATE and nothing is stored.
        val expiresAt = SenderCertificate(certificate).expiration
        // The table holds a single row with id 1, so saving replaces the previous certificate.
        db().insertWithOnConflict(
            "own_sender_certificate", null,
            ContentValues().apply {
                put("id", 1)
                put("certificate", certificate)
                put("expires_at", expiresAt)
            },
            SQLiteDatabase.CONFLICT_REPLACE,
        )
        expiresAt
    }

    /** Null when none is stored or the stored one has expired. */
    override fun storedSenderCertificate(nowMillis: Long): StoredSenderCertificate? = guarded {
        // The comparison is strict: a certificate whose expiry equals nowMillis counts as expired
        // and gives null.
        db().rawQuery(
            "SELECT certificate, expires_at FROM own_sender_certificate WHERE id = 1 AND expires_at > ?",
            arrayOf(nowMillis.toString()),
        ).use { c -> if (c.moveToFirst()) StoredSenderCertificate(c.getBlob(0), c.getLong(1)) else null }
    }

    /** The message is padded before it is sealed, so the envelope does not tell its length. */
    override fun sealedEncrypt(peer: PeerAddress, senderCertificate: ByteArray, plaintext: ByteArray): SealedOutgoing =
        guarded {
            val store = store()
            // The certificate is parsed before the transaction, so a malformed one fails without
            // touching the session.
            val certificate = SenderCertificate(senderCertificate)
            store.inTransaction {
                val cipher = sealedCipher(store)
                val envelope = cipher.encrypt(peer.address(), certificate, MessagePadding.pad(plaintext))
                // The peer's registration id is read after encryption, from the session that was
                // just used.
                SealedOutgoing(envelope, cipher.getRemoteRegistrationId(peer.address()))
            }
        }

    /**
     * Decryption and staging share one transaction, so an opened message is never lost; the same
     * [relayId] again answers the staged message without decrypting twice.
     */
    override fun sealedReceive(
        relayId: String,
        envelope: ByteArray,
        receivedAtMillis: Long,
        nowMillis: Long,
    ): SealedIncoming = guarded {
        val store = store()
        // The staging lookup runs before the transaction. When the relay id is already staged, the
        // staged copy is returned and the envelope is not opened; otherwise opening and the
        // staging insert commit or fail together.
        staged(relayId).firstOrNull() ?: store.inTransaction {
            val incoming = open(store, relayId, envelope, receivedAtMillis, nowMillis)
            db().insertOrThrow(
                "received_staging", null,
                ContentValues().apply {
                    put("relay_id", relayId)
                    put("sender_name", incoming.sender.name)
                    put("sender_device", incoming.sender.deviceId)
                    put("plaintext", incoming.plaintext)
                    // Booleans are stored as 0 or 1, and staged() reads them back by comparing
                    // with 1.
                    put("prekey_message", if (incoming.preKeyMessage) 1 else 0)
                    put("identity_unack", if (incoming.senderIdentityUnacknowledged) 1 else 0)
                    put("identity_changed", if (incoming.identityChangedByThisMessage) 1 else 0)
                    put("received_at", receivedAtMillis)
                    put("staged_at", nowMillis)
                },
            )
            incoming
        }
    }

    /** A live message has no relay id and is not staged. */
    override fun sealedReceiveLive(envelope: ByteArray, nowMillis: Long): SealedIncoming = guarded {
        val store = store()
        // The receive time is the current time and the relay id is empty; nothing is written to
        // staging.
        store.inTransaction { open(store, "", envelope, nowMillis, nowMillis) }
    }

    override fun stagedMessages(): List<SealedIncoming> = guarded { staged(null) }

    override fun releaseStaged(relayId: String) = guarded {
        // Deleting a relay id that is not staged changes nothing; after release, the same envelope
        // would be opened again.
        db().delete("received_staging", "relay_id = ?", arrayOf(relayId))
        Unit
    }

    /**
     * With null, every staged message is listed, oldest received first and staged_at breaking
     * ties. Otherwise only the given relay id is matched; the placeholder then has its one
     * argument, and the unfiltered query has no arguments at all.
     */
    private fun staged(relayId: String?): List<SealedIncoming> = db().rawQuery(
        "SELECT relay_id, received_at, sender_name, sender_device, plaintext, prekey_message, " +
            "identity_unack, identity_changed FROM received_staging" +
            if (relayId == null) " ORDER BY received_at, staged_at" else " WHERE relay_id = ?",
        relayId?.let { arrayOf(it) },
    ).use { c ->
        buildList {
            // The column indices follow the order of the SELECT list.
            while (c.moveToNext()) {
                add(
                    SealedIncoming(
                        relayId = c.getString(0),
                        receivedAtMillis = c.getLong(1),
                        sender = PeerAddress(c.getString(2), c.getInt(3)),
                        plaintext = c.getBlob(4),
                        preKeyMessage = c.getInt(5) == 1,
                        senderIdentityUnacknowledged = c.getInt(6) == 1,
                        identityChangedByThisMessage = c.getInt(7) == 1,
                    ),
                )
            }
        }
    }

    /** Opens an envelope whose sender certificate a trust root vouches for at [nowMillis]. */
    private fun open(
        store: PersistentSignalProtocolStore,
        relayId: String,
        envelope: ByteArray,
        receivedAtMillis: Long,
        nowMillis: Long,
    ): SealedIncoming {
        // The field is cleared for the same reason as in decrypt, so only this envelope's identity
        // change is reported.
        store.lastReplacedIdentity = null
        // The validator checks the sender certificate at nowMillis. Failures surface as metadata
        // exceptions, which translated turns into codes.
        val result = sealedCipher(store).decrypt(validator(), envelope, nowMillis)
        // The sender's address is built from the decryption result and used to look up the
        // identity flags below.
        val sender = SignalProtocolAddress(result.senderUuid, result.deviceId)
        val plaintext = try {
            MessagePadding.unpad(result.paddedMessage)
        } catch (badPadding: IllegalArgumentException) {
            // A bad pad raises IllegalArgumentException, which guarded alone would report as
            // INVALID_ARGUMENT; it is rethrown as INVALID_MESSAGE instead.
            throw SirrCryptoException(CryptoErrorCode.INVALID_MESSAGE, "sealed message is not padded", badPadding)
        }
        return SealedIncoming(
            relayId = relayId,
            receivedAtMillis = receivedAtMillis,
            sender = PeerAddress(result.senderUuid, result.deviceId),
            plaintext = plaintext,
            preKeyMessage = result.ciphertextMessageType == CiphertextMessage.PREKEY_TYPE,
            senderIdentityUnacknowledged = store.hasUnacknowledgedIdentityChange(sender),
            identityChangedByThisMessage = store.lastReplacedIdentity == sender,
        )
    }

    /** True only for a certificate a trust root vouches for at [atMillis], issued to [peer]. */
    override fun checkPeerCertificate(certificate: ByteArray, peer: PeerAddress, atMillis: Long): Boolean = guarded {
        // The validator is built outside the try, so a bad trust-root key fails with INVALID_KEY
        // instead of returning false.
        val validator = validator()
        try {
            val parsed = SenderCertificate(certificate)
            validator.validate(parsed, atMillis)
            // A valid certificate still gives false unless both its sender UUID string and its
            // device id match the peer.
            parsed.senderUuid == peer.name && parsed.senderDeviceId == peer.deviceId
        } catch (invalid: InvalidCertificateException) {
            false
        }
    }

    /**
     * The trust roots are read and parsed on each call; a root that is not a valid public key
     * fails with INVALID_KEY.
     */
    private fun validator() = CertificateValidator(TrustRoots.fromBuildConfig().map(::ECPublicKey))

    /** Sealed sender speaks for the registered account, whose id is a UUID. */
    private fun sealedCipher(store: PersistentSignalProtocolStore): SealedSessionCipher {
        val accountId = meta(ACCOUNT_ID)
            ?: throw SirrCryptoException(CryptoErrorCode.INVALID_STATE, "the account is not registered")
        // UUID.fromString throws IllegalArgumentException when the stored account id is not a
        // UUID, which guarded turns into INVALID_ARGUMENT.
        return SealedSessionCipher(store, UUID.fromString(accountId), null, deviceId())
    }

    // --- App lock ---

    override fun appLockStatus(): AppLockStatus = guarded { AppLock.status(db()) }

    override fun setAppLockCode(code: String) = guarded { AppLock.setCode(db(), code) }

    override fun setAppLockBiometric(enabled: Boolean) = guarded { AppLock.setBiometric(db(), enabled) }

    override fun disableAppLock(code: String, nowMillis: Long): AppLockAttempt =
        guarded { AppLock.disable(db(), code, nowMillis) }

    override fun verifyAppLockCode(code: String, nowMillis: Long): AppLockAttempt =
        guarded { AppLock.verify(db(), code, nowMillis) }

    // --- Profiles and access keys ---

    /** The account's profile key, made on first use. */
    private fun profileKey(): ByteArray = meta(PROFILE_KEY)?.let(AccountSecrets::fromHex)
        ?: AccountSecrets.randomBytes(PROFILE_KEY_BYTES).also { putMeta(PROFILE_KEY, AccountSecrets.hex(it)) }

    /**
     * Creates and stores the key when none exists yet.
     */
    override fun profileKeyForSharing(): ByteArray = guarded { profileKey() }

    override fun rotateProfileKey(): RotatedProfileKey = guarded {
        // The new key overwrites the stored one, so the previous key and its access key are no
        // longer kept.
        val key = AccountSecrets.randomBytes(PROFILE_KEY_BYTES)
        putMeta(PROFILE_KEY, AccountSecrets.hex(key))
        RotatedProfileKey(key, AccountSecrets.accessKey(key))
    }

    override fun encryptProfileField(field: ProfileField, value: String): ByteArray =
        guarded { ProfileCrypto.seal(profileKey(), field, value) }

    override fun decryptProfileField(accountId: String, field: ProfileField, ciphertext: ByteArray): String = guarded {
        // The two failures are kept apart: a missing contact key is INVALID_STATE, while a field
        // that does not open is INVALID_MESSAGE.
        val key = contactProfileKey(accountId)
            ?: throw SirrCryptoException(CryptoErrorCode.INVALID_STATE, "no profile key for the contact")
        ProfileCrypto.open(key, field, ciphertext)
            ?: throw SirrCryptoException(CryptoErrorCode.INVALID_MESSAGE, "profile field does not open")
    }

    /** A key that is not a profile key is refused. */
    override fun storeContactProfileKey(accountId: String, profileKey: ByteArray) = guarded {
        // The instance is built only to check the bytes; a rejected key throws
        // InvalidInputException, which becomes INVALID_KEY, and nothing is stored.
        ProfileKey(profileKey)
        db().insertWithOnConflict(
            "contact_profile_keys", null,
            ContentValues().apply {
                put("name", accountId)
                put("profile_key", profileKey)
                put("updated_at", System.currentTimeMillis())
            },
            SQLiteDatabase.CONFLICT_REPLACE,
        )
        Unit
    }

    override fun forgetContactProfileKey(accountId: String) = guarded {
        // Once the key is removed, accessKeyFor gives null and decryptProfileField fails for this
        // contact.
        db().delete("contact_profile_keys", "name = ?", arrayOf(accountId))
        Unit
    }

    private fun contactProfileKey(accountId: String): ByteArray? =
        db().rawQuery("SELECT profile_key FROM contact_profile_keys WHERE name = ?", arrayOf(accountId))
            .use { c -> if (c.moveToFirst()) c.getBlob(0) else null }

    /** Null until the account has a profile key. */
    override fun myAccessKey(): ByteArray? =
        guarded { meta(PROFILE_KEY)?.let { AccountSecrets.accessKey(AccountSecrets.fromHex(it)) } }

    /**
     * Null when no profile key is stored for the contact.
     */
    override fun accessKeyFor(accountId: String): ByteArray? =
        guarded { contactProfileKey(accountId)?.let(AccountSecrets::accessKey) }

    // --- Helpers ---

    private fun meta(key: String): String? =
        db().rawQuery("SELECT value FROM meta WHERE key = ?", arrayOf(key))
            .use { c -> if (c.moveToFirst()) c.getString(0) else null }

    private fun putMeta(key: String, value: String) {
        val values = ContentValues().apply {
            put("key", key)
            put("value", value)
        }
        // Insert-or-replace, so writing a key that already exists overwrites its value.
        db().insertWithOnConflict("meta", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    private fun PeerAddress.address() = SignalProtocolAddress(name, deviceId)

    /**
     * A SirrCryptoException is rethrown as it is, so nested guarded calls do not wrap it twice.
     * Only Exception is caught, so Errors pass through untranslated.
     */
    private inline fun <T> guarded(block: () -> T): T = try {
        block()
    } catch (failure: SirrCryptoException) {
        throw failure
    } catch (failure: Exception) {
        throw translated(failure)
    }

    /** The code a failure goes to Dart under; anything unknown stays as it is (INTERNAL). */
    private fun translated(failure: Exception): Exception {
        // The first matching branch wins. For example, an InvalidMetadataMessageException caused
        // by an InvalidCertificateException gives INVALID_CERTIFICATE, while any other cause gives
        // INVALID_MESSAGE.
        val code = when (failure) {
            is DatabaseKeyUnavailableException -> CryptoErrorCode.KEYSTORE_UNAVAILABLE
            is SQLException -> CryptoErrorCode.STORE_CORRUPT
            is DuplicateMessageException, is ProtocolDuplicateMessageException -> CryptoErrorCode.DUPLICATE_MESSAGE
            is NoSessionException, is ProtocolNoSessionException -> CryptoErrorCode.NO_SESSION
            is UntrustedIdentityException, is ProtocolUntrustedIdentityException -> CryptoErrorCode.UNTRUSTED_IDENTITY
            is InvalidKeyException, is InvalidKeyIdException, is InvalidInputException,
            is ProtocolInvalidKeyException, is ProtocolInvalidKeyIdException -> CryptoErrorCode.INVALID_KEY
            is InvalidCertificateException -> CryptoErrorCode.INVALID_CERTIFICATE
            is InvalidMetadataMessageException ->
                if (failure.cause is InvalidCertificateException) CryptoErrorCode.INVALID_CERTIFICATE
                else CryptoErrorCode.INVALID_MESSAGE
            is InvalidMessageException, is InvalidVersionException, is LegacyMessageException,
            is ProtocolException, is InvalidMetadataVersionException, is SelfSendException -> CryptoErrorCode.INVALID_MESSAGE
            is IllegalArgumentException -> CryptoErrorCode.INVALID_ARGUMENT
            else -> return failure
        }
        // The message falls back to the class name, and the original exception is kept as the
        // cause.
        return SirrCryptoException(code, failure.message ?: failure.javaClass.simpleName, failure)
    }

    private companion object {
        const val PRIMARY_DEVICE_ID = 1
        /**
         * Both the auth token and the profile key are 32 random bytes and are kept in meta as hex.
         */
        const val AUTH_TOKEN_BYTES = 32
        const val PROFILE_KEY_BYTES = 32
        /**
         * Changing either fingerprint value changes every safety number this side computes.
         */
        const val FINGERPRINT_ITERATIONS = 5200
        const val FINGERPRINT_VERSION = 2
        /** A signed pre-key and its last-resort Kyber key are replaced after a week. */
        const val SIGNED_PREKEY_MAX_AGE_MS = 7 * 24 * 60 * 60 * 1000L

        // meta keys
        const val ACCOUNT_ID = "account_id"
        const val DEVICE_ID = "device_id"
        const val AUTH_TOKEN = "auth_token"
        const val PROFILE_KEY = "profile_key"
        const val USERNAME_HASH = "username_hash"
        const val ACTIVE_SIGNED_PREKEY_ID = "active_signed_prekey_id"
        const val ACTIVE_LAST_RESORT_KYBER_ID = "active_last_resort_kyber_prekey_id"
        /**
         * Each counter holds the next id to hand out, not the last one used.
         */
        const val NEXT_PREKEY_ID = "next_prekey_id"
        const val NEXT_SIGNED_PREKEY_ID = "next_signed_prekey_id"
        const val NEXT_KYBER_PREKEY_ID = "next_kyber_prekey_id"
    }
}
