package com.ralteria.sirr_app.crypto

/**
 * The app-facing seam over the protocol engine. App code uses this interface, so it can be
 * stubbed, faked, or swapped without touching account logic.
 */
interface SirrCryptoService {
  // --- Identity ---
  /** The identity this device represents, or null if not onboarded. */
  fun localIdentity(): LocalIdentityInfo?

  /** Initialize a fresh identity for this device. */
  fun initialize(): LocalIdentityInfo

  /** Local-only destruction: erase all keys, sessions, and identity from this device. */
  fun wipeLocalAccount()

  // --- Pre-key bundles ---
  /** Generate a fresh batch of one-time + Kyber pre-keys plus a signed pre-key. */
  fun generatePreKeyUpload(oneTimeCount: Int, kyberCount: Int): PreKeyUpload

  /** Counts of pre-keys held locally (for deciding when to replenish). */
  fun preKeyCounts(): PreKeyCounts

  /** Confirm the uploaded signed and last-resort Kyber pre-keys were accepted. */
  fun confirmSignedPreKeysUploaded(signedPreKeyId: Int, lastResortKyberPreKeyId: Int)

  /**
   * Signed pre-key plus last-resort Kyber pre-key for one composite upload, returning only
   * their public halves.
   */
  fun signedPreKeysForUpload(nowMillis: Long): SignedPreKeyRotation

  // --- Trust ---
  /** Safety-number material for [peer], or null if unavailable. */
  fun safetyNumber(peer: PeerAddress): SafetyNumber?

  /** Whether [peer] has been marked verified. */
  fun identityStatus(peer: PeerAddress): IdentityStatus

  /** Mark [peer]'s identity verified or clear it back to unverified. */
  fun setSafetyNumberVerified(peer: PeerAddress, verified: Boolean)

  /** Check a [scanned] safety number against [peer]. */
  fun confirmSafetyNumberScan(peer: PeerAddress, scanned: ByteArray): Boolean

  /** Record that the user acknowledged the current identity of [peer]. */
  fun acknowledgeIdentity(peer: PeerAddress)

  /** Whether an established session with [peer] exists. */
  fun hasSession(peer: PeerAddress): Boolean

  // --- Messaging ---
  /** Encrypt [plaintext] to [peer] on the established session. */
  fun encrypt(peer: PeerAddress, plaintext: ByteArray): Ciphertext

  /** Decrypt [ciphertext] received from [peer]. */
  fun decrypt(peer: PeerAddress, ciphertext: Ciphertext): DecryptResult

  // --- Remove device (local) ---
  /** The device credentials for the "Remove device" dialog. Local-only. */
  fun deviceCredentials(): DeviceCredentials?

  // --- Sealed sender ---
  /** Seal [plaintext] to [peer] under [senderCertificate]. */
  fun sealedEncrypt(peer: PeerAddress, senderCertificate: ByteArray, plaintext: ByteArray): SealedOutgoing

  /** Open a sealed [envelope] delivered under [relayId]. */
  fun sealedReceive(
    relayId: String,
    envelope: ByteArray,
    receivedAtMillis: Long,
    nowMillis: Long,
  ): SealedIncoming

  /** Open a sealed [envelope] received on the live connection. */
  fun sealedReceiveLive(envelope: ByteArray, nowMillis: Long): SealedIncoming

  /** All messages currently staged locally. */
  fun stagedMessages(): List<SealedIncoming>

  /** Release the staged message for [relayId]. */
  fun releaseStaged(relayId: String)

  // --- App lock (the passcode that gates the app) ---
  /** Current app-lock state. Local-only. */
  fun appLockStatus(): AppLockStatus

  /** Set (or replace) the passcode. */
  fun setAppLockCode(code: String)

  /** Turn biometric unlock on/off. Local-only. */
  fun setAppLockBiometric(enabled: Boolean)

  /** Turn the lock off. Local-only. */
  fun disableAppLock(code: String, nowMillis: Long): AppLockAttempt

  /** Unlock via code match. */
  fun verifyAppLockCode(code: String, nowMillis: Long): AppLockAttempt

  // --- Profile-field encryption ---
  /** This account's profile key to share with contacts. */
  fun profileKeyForSharing(): ByteArray

  /** Rotate the profile key client-side. */
  fun rotateProfileKey(): RotatedProfileKey

  /** Encrypt a profile field value under the profile key. */
  fun encryptProfileField(field: ProfileField, value: String): ByteArray

  /** Decrypt a profile-field ciphertext of [accountId]. */
  fun decryptProfileField(accountId: String, field: ProfileField, ciphertext: ByteArray): String

  /** Store a contact's profile key. */
  fun storeContactProfileKey(accountId: String, profileKey: ByteArray)

  /** Drop a contact's stored profile key. */
  fun forgetContactProfileKey(accountId: String)

  // --- Access keys and sender certificates ---
  /** This account's access key. */
  fun myAccessKey(): ByteArray?

  /** The hash of [username]. */
  fun usernameHash(username: String): ByteArray?

  /** A contact's access key, derived from their stored profile key. */
  fun accessKeyFor(accountId: String): ByteArray?

  /** Persist a sender certificate for reuse; returns its expiry. */
  fun saveSenderCertificate(certificate: ByteArray, nowMillis: Long): Long

  /** Read back the stored sender certificate, if any. */
  fun storedSenderCertificate(nowMillis: Long): StoredSenderCertificate?

  /** Validate a sender [certificate] for [peer] at [atMillis]. */
  fun checkPeerCertificate(
    certificate: ByteArray,
    peer: PeerAddress,
    atMillis: Long,
  ): Boolean

  // --- Registration ---
  /** Prepare the material needed to register [username]. */
  fun prepareRegistration(
    username: String,
    pin: String?,
    oneTimeCount: Int,
    kyberCount: Int,
  ): RegistrationMaterial

  /** Finish registration for [accountId]. */
  fun completeRegistration(accountId: String)

  // --- Sessions ---
  /** Start a session with [peer] from their published [bundle]. */
  fun processPreKeyBundle(peer: PeerAddress, bundle: PeerPreKeyBundle)
}
