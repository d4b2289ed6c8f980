/*
 * Keeps an in-memory registry of users, each with a generated identity key pair, registration id,
 * random UUID and its own protocol store, and runs libsignal sessions and sealed-sender messages
 * between those users. Every other method looks the user up by id and fails unless createIdentity
 * ran first. A session is built with generatePreKeyBundle on the recipient, then establishSession
 * on the sender, after which encrypt and decrypt go through the two users' stores. The
 * sealed-sender path uses issueSenderCertificate, whose certificate chains to an engine-wide trust
 * root, then sealedEncrypt and sealedDecrypt.
 */
package com.ralteria.sirr_app.crypto

import java.util.Optional
import java.util.UUID

import org.signal.libsignal.metadata.SealedSessionCipher
import org.signal.libsignal.metadata.certificate.CertificateValidator
import org.signal.libsignal.metadata.certificate.SenderCertificate
import org.signal.libsignal.metadata.certificate.ServerCertificate
import org.signal.libsignal.protocol.IdentityKey
import org.signal.libsignal.protocol.IdentityKeyPair
import org.signal.libsignal.protocol.SessionBuilder
import org.signal.libsignal.protocol.SessionCipher
import org.signal.libsignal.protocol.SignalProtocolAddress
import org.signal.libsignal.protocol.ecc.ECKeyPair
import org.signal.libsignal.protocol.ecc.ECPublicKey
import org.signal.libsignal.protocol.kem.KEMKeyPair
import org.signal.libsignal.protocol.kem.KEMKeyType
import org.signal.libsignal.protocol.kem.KEMPublicKey
import org.signal.libsignal.protocol.message.CiphertextMessage
import org.signal.libsignal.protocol.message.PreKeySignalMessage
import org.signal.libsignal.protocol.message.SignalMessage
import org.signal.libsignal.protocol.state.KyberPreKeyRecord
import org.signal.libsignal.protocol.state.PreKeyBundle
import org.signal.libsignal.protocol.state.PreKeyRecord
import org.signal.libsignal.protocol.state.SignalProtocolStore
import org.signal.libsignal.protocol.state.SignedPreKeyRecord
import org.signal.libsignal.protocol.util.KeyHelper

/**
 * The factory is called once per createIdentity, with the new identity key pair and registration
 * id; that store then holds the user's pre-keys, sessions and peer identities.
 */
class LibsignalEngine(
    private val newStore: (IdentityKeyPair, Int) -> SignalProtocolStore
) : SirrCryptoEngine {

    private class UserState(
        val uuid: UUID,
        val registrationId: Int,
        val deviceId: Int,
        val identityKeyPair: IdentityKeyPair,
        val store: SignalProtocolStore
    )

    /**
     * Keyed by the caller's userId; calling createIdentity again with the same id replaces the
     * entry, discarding the old store and every session in it.
     */
    private val users = mutableMapOf<String, UserState>()
    /**
     * One counter shared by all users, and each bundle takes three ids: the first bundle gets 1, 2
     * and 3, and the next gets 4, 5 and 6, even for another user.
     */
    private var nextPreKeyId = 1

    // The single trust root that signs every server certificate.
    private val trustRoot = ECKeyPair.generate()

    /**
     * Throws IllegalStateException through error() for an unregistered id.
     */
    private fun state(userId: String): UserState =
        users[userId] ?: error("Unknown user '$userId' — call createIdentity() first")

    /**
     * Peers are addressed by the random UUID and stored device id, not by userId, so sessions in a
     * store are keyed by these values.
     */
    private fun addressOf(userId: String): SignalProtocolAddress {
        val s = state(userId)
        return SignalProtocolAddress(s.uuid.toString(), s.deviceId)
    }

    override fun createIdentity(userId: String, deviceId: Int): LocalIdentity {
        val keyPair = IdentityKeyPair.generate()
        val registrationId = KeyHelper.generateRegistrationId(false)
        val store = newStore(keyPair, registrationId)
        val uuid = UUID.randomUUID()
        users[userId] = UserState(uuid, registrationId, deviceId, keyPair, store)
        return LocalIdentity(
            userId = userId,
            uuid = uuid.toString(),
            registrationId = registrationId,
            deviceId = deviceId,
            identityKeyPublic = keyPair.publicKey.serialize()
        )
    }

    override fun generatePreKeyBundle(userId: String): PublicPreKeyBundle {
        val s = state(userId)
        val now = System.currentTimeMillis()

        // Three consecutive ids: base preKey, signedPreKey, then the Kyber pre-key.
        val preKeyId = nextPreKeyId++
        val signedPreKeyId = nextPreKeyId++
        val kyberPreKeyId = nextPreKeyId++

        val preKeyPair = ECKeyPair.generate()
        // The private pre-key stays in the owner's store so that a later PreKeySignalMessage
        // naming this id can be decrypted.
        s.store.storePreKey(preKeyId, PreKeyRecord(preKeyId, preKeyPair))

        // Signed EC pre-key: identity private key signs the pre-key's public bytes.
        val signedPre = ECKeyPair.generate()
        // The identity private key signs the serialized public bytes; SessionBuilder.process on
        // the peer checks this signature against the identity key in the bundle.
        val signedPreSig = s.identityKeyPair.privateKey.calculateSignature(signedPre.publicKey.serialize())
        s.store.storeSignedPreKey(
            signedPreKeyId,
            SignedPreKeyRecord(signedPreKeyId, now, signedPre, signedPreSig)
        )

        // Kyber KEM pre-key.
        val kyber = KEMKeyPair.generate(KEMKeyType.KYBER_1024)
        val kyberSig = s.identityKeyPair.privateKey.calculateSignature(kyber.publicKey.serialize())
        s.store.storeKyberPreKey(
            kyberPreKeyId,
            KyberPreKeyRecord(kyberPreKeyId, now, kyber, kyberSig)
        )

        // Carries only public keys and signatures; all private halves remain in the store.
        return PublicPreKeyBundle(
            registrationId = s.registrationId,
            deviceId = s.deviceId,
            identityKeyPublic = s.identityKeyPair.publicKey.serialize(),
            preKeyId = preKeyId,
            preKeyPublic = preKeyPair.publicKey.serialize(),
            signedPreKeyId = signedPreKeyId,
            signedPreKeyPublic = signedPre.publicKey.serialize(),
            signedPreKeySignature = signedPreSig,
            kyberPreKeyId = kyberPreKeyId,
            kyberPreKeyPublic = kyber.publicKey.serialize(),
            kyberPreKeySignature = kyberSig
        )
    }

    /**
     * The recipient must also be registered in this engine, because the session address comes from
     * its stored UUID and device id rather than from the bundle.
     */
    override fun establishSession(fromUserId: String, toUserId: String, bundle: PublicPreKeyBundle) {
        val from = state(fromUserId)
        val libBundle = PreKeyBundle(
            bundle.registrationId,
            bundle.deviceId,
            bundle.preKeyId,
            ECPublicKey(bundle.preKeyPublic),
            bundle.signedPreKeyId,
            ECPublicKey(bundle.signedPreKeyPublic),
            bundle.signedPreKeySignature,
            IdentityKey(bundle.identityKeyPublic),
            bundle.kyberPreKeyId,
            KEMPublicKey(bundle.kyberPreKeyPublic),
            bundle.kyberPreKeySignature
        )
        // Establish a session toward the recipient's address.
        SessionBuilder(from.store, addressOf(toUserId)).process(libBundle)
    }

    override fun encrypt(fromUserId: String, toUserId: String, plaintext: ByteArray): EncryptedMessage {
        val from = state(fromUserId)
        val cipher = SessionCipher(from.store, addressOf(toUserId))
        // Right after establishSession this yields a PreKeySignalMessage, and it keeps doing so
        // until the sender's session has processed a reply from the recipient.
        val outgoing = cipher.encrypt(plaintext)
        return EncryptedMessage(
            ciphertext = outgoing.serialize(),
            isPreKeyMessage = outgoing.type == CiphertextMessage.PREKEY_TYPE
        )
    }

    override fun decrypt(asUserId: String, fromUserId: String, message: EncryptedMessage): ByteArray {
        val me = state(asUserId)
        val cipher = SessionCipher(me.store, addressOf(fromUserId))
        // The flag chooses the parser, so it must match the sender's type. Decrypting a pre-key
        // message creates the recipient's session and uses up the referenced one-time pre-key.
        return if (message.isPreKeyMessage) {
            cipher.decrypt(PreKeySignalMessage(message.ciphertext))
        } else {
            cipher.decrypt(SignalMessage(message.ciphertext))
        }
    }

    override fun issueSenderCertificate(userId: String, expiresAtMillis: Long): SenderCertificateMaterial {
        val s = state(userId)
        // A fresh server key, certified by the trust root, signs the sender certificate.
        val serverKey = ECKeyPair.generate()
        // Each call makes a new server key, certified under key id 1 by the same trust root, so
        // any certificate validates against trustRootPublic.
        val serverCert = ServerCertificate(trustRoot.privateKey, 1, serverKey.publicKey)
        // No phone number is included, so the sender is identified only by UUID and device id.
        val senderCert = serverCert.issue(
            serverKey.privateKey,                                // signing key
            s.uuid.toString(),                                   // sender UUID
            Optional.empty(),                                    // no e164
            s.deviceId,
            s.identityKeyPair.publicKey.publicKey,               // sender identity public key
            expiresAtMillis
        )
        return SenderCertificateMaterial(
            senderCertificate = senderCert.serialized,
            trustRootPublic = trustRoot.publicKey.serialize()
        )
    }

    override fun sealedEncrypt(
        fromUserId: String,
        toUserId: String,
        senderCertificate: ByteArray,
        plaintext: ByteArray
    ): ByteArray {
        val from = state(fromUserId)
        // The sealed cipher uses the sender's own store for identity + session state.
        val sealedCipher = SealedSessionCipher(from.store, from.uuid, null, from.deviceId)
        // Requires an existing session from establishSession toward the recipient's address.
        return sealedCipher.encrypt(addressOf(toUserId), SenderCertificate(senderCertificate), plaintext)
    }

    /**
     * The trustRoot parameter shadows the field, so validation uses only the bytes passed in,
     * normally trustRootPublic from issueSenderCertificate.
     */
    override fun sealedDecrypt(asUserId: String, ciphertext: ByteArray, trustRoot: ByteArray): SealedEnvelope {
        val me = state(asUserId)
        val sealedCipher = SealedSessionCipher(me.store, me.uuid, null, me.deviceId)
        val validator = CertificateValidator(ECPublicKey(trustRoot))
        // The certificate chain and its expiry are checked against the current wall-clock time; an
        // expired or wrongly signed certificate makes decrypt throw.
        val decrypted = sealedCipher.decrypt(validator, ciphertext, System.currentTimeMillis())
        return SealedEnvelope(
            plaintext = decrypted.paddedMessage,
            senderUuid = decrypted.senderUuid,
            senderDeviceId = decrypted.deviceId
        )
    }
}
