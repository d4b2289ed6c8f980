package com.ralteria.sirr_app.crypto

import org.signal.libsignal.metadata.InvalidMetadataMessageException
import org.signal.libsignal.metadata.InvalidMetadataVersionException
import org.signal.libsignal.metadata.ProtocolDuplicateMessageException
import org.signal.libsignal.metadata.ProtocolInvalidKeyException
import org.signal.libsignal.metadata.ProtocolInvalidKeyIdException
import org.signal.libsignal.metadata.ProtocolInvalidMessageException
import org.signal.libsignal.metadata.ProtocolInvalidVersionException
import org.signal.libsignal.metadata.ProtocolLegacyMessageException
import org.signal.libsignal.metadata.ProtocolNoSessionException
import org.signal.libsignal.metadata.ProtocolUntrustedIdentityException
import org.signal.libsignal.metadata.SelfSendException
import org.signal.libsignal.metadata.certificate.InvalidCertificateException
import org.signal.libsignal.protocol.DuplicateMessageException
import org.signal.libsignal.protocol.InvalidKeyException
import org.signal.libsignal.protocol.InvalidKeyIdException
import org.signal.libsignal.protocol.InvalidMessageException
import org.signal.libsignal.protocol.InvalidVersionException
import org.signal.libsignal.protocol.LegacyMessageException
import org.signal.libsignal.protocol.NoSessionException
import org.signal.libsignal.protocol.UntrustedIdentityException

/**
 * The seam between the app and the protocol engine: identity creation, 1:1 sessions,
 * and the Sealed-Sender construction.
 */
interface SirrCryptoEngine {
  /** Create this device's identity at registration. Returns the public [LocalIdentity]. */
  fun createIdentity(userId: String, deviceId: Int): LocalIdentity

  /** Publish the public pre-key bundle peers need to start a session with this device. */
  fun generatePreKeyBundle(userId: String): PublicPreKeyBundle

  /**
   * Establish a 1:1 session with [toUserId] from their published [bundle].
   * Subsequent [encrypt]/[decrypt] for this pair use the established session.
   */
  @Throws(InvalidKeyException::class, UntrustedIdentityException::class)
  fun establishSession(fromUserId: String, toUserId: String, bundle: PublicPreKeyBundle)

  /** Encrypt [plaintext] on [fromUserId]'s session to [toUserId]. */
  @Throws(NoSessionException::class, UntrustedIdentityException::class)
  fun encrypt(fromUserId: String, toUserId: String, plaintext: ByteArray): EncryptedMessage

  /** Decrypt [message] received by [asUserId] from [fromUserId]. */
  @Throws(
    DuplicateMessageException::class,
    InvalidKeyException::class,
    InvalidKeyIdException::class,
    InvalidMessageException::class,
    InvalidVersionException::class,
    LegacyMessageException::class,
    NoSessionException::class,
    UntrustedIdentityException::class,
  )
  fun decrypt(asUserId: String, fromUserId: String, message: EncryptedMessage): ByteArray

  /**
   * Issue a Sealed-Sender sender certificate for [userId], valid until [expiresAtMillis].
   */
  fun issueSenderCertificate(
    userId: String,
    expiresAtMillis: Long,
  ): SenderCertificateMaterial

  /**
   * Seal [plaintext] to [toUserId] (must have an established session) under the sealed-sender
   * construction, carrying [senderCertificate] as the sender identity.
   *
   * The session must already exist through establishSession, or NoSessionException is thrown.
   * Sealing wraps the session ciphertext and adds nothing to the session.
   */
  @Throws(
    InvalidCertificateException::class,
    InvalidKeyException::class,
    NoSessionException::class,
    UntrustedIdentityException::class,
  )
  fun sealedEncrypt(
    fromUserId: String,
    toUserId: String,
    senderCertificate: ByteArray,
    plaintext: ByteArray,
  ): ByteArray

  /**
   * Open a sealed [ciphertext] received by [asUserId], validating the sender certificate
   * against [trustRoot].
   *
   * No sender is passed in because the sealed ciphertext carries the sender's certificate, which
   * is checked against trustRoot before the sender is known. Session failures therefore arrive as
   * the metadata Protocol* variants rather than the plain protocol exceptions that decrypt throws.
   * SelfSendException covers an envelope whose sender is the local identity.
   */
  @Throws(
    InvalidMetadataMessageException::class,
    InvalidMetadataVersionException::class,
    ProtocolDuplicateMessageException::class,
    ProtocolInvalidKeyException::class,
    ProtocolInvalidKeyIdException::class,
    ProtocolInvalidMessageException::class,
    ProtocolInvalidVersionException::class,
    ProtocolLegacyMessageException::class,
    ProtocolNoSessionException::class,
    ProtocolUntrustedIdentityException::class,
    SelfSendException::class,
    InvalidKeyException::class,
  )
  fun sealedDecrypt(
    asUserId: String,
    ciphertext: ByteArray,
    trustRoot: ByteArray,
  ): SealedEnvelope
}
