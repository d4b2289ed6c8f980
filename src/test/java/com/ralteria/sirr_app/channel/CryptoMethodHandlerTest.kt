/*
 * Exercises the crypto channel end to end with two devices, each a Flutter engine talking to a
 * crypto service of its own. The tests cover registration, prekey bundles and sessions, message
 * exchange, signed prekey rotation, sealed sender under a trust root the test sets, safety
 * numbers, identity changes, profile and access keys, the app lock, and wiping. Device wraps an
 * engine and either asserts an "ok" reply and returns its value or hands back an error code.
 * freshProcess runs before the activity starts and again after each test, so no service, database
 * connection or trust root setting carries over within one JVM.
 */
package com.ralteria.sirr_app.channel

import com.ralteria.sirr_app.MainActivity
import com.ralteria.sirr_app.console.Dart
import com.ralteria.sirr_app.crypto.CryptoErrorCode
import com.ralteria.sirr_app.crypto.CryptoRuntime
import com.ralteria.sirr_app.crypto.LibsignalCryptoService
import com.ralteria.sirr_app.crypto.SirrCryptoException
import com.ralteria.sirr_app.crypto.TrustRoots
import com.ralteria.sirr_app.storage.DatabaseKeyManager
import com.ralteria.sirr_app.storage.SirrCryptoDatabase
import com.ralteria.sirr_app.storage.SirrDatabase.CRYPTO
import io.flutter.embedding.engine.FlutterEngine
import java.io.File
import java.util.Base64
import java.util.Optional
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.signal.libsignal.metadata.certificate.ServerCertificate
import org.signal.libsignal.protocol.IdentityKey
import org.signal.libsignal.protocol.ecc.ECKeyPair

/**
 * The crypto channel as Dart drives it: device A is the app as the launcher starts it (engine @1 on
 * CryptoRuntime's service), device B a second LibsignalCryptoService on a crypto database file and
 * key of its own.
 */
@RunWith(RobolectricTestRunner::class)
class CryptoMethodHandlerTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Every peer argument is this map: the device's account id as name, and device 1.
     */
    private class Device(val id: String, val engine: FlutterEngine) {
        val peer = mapOf("name" to id, "deviceId" to 1)

        fun call(method: String, vararg args: Pair<String, Any?>) =
            Dart.call(engine, CryptoMethodHandler.CHANNEL, method, mapOf(*args))

        // Fails the test, with the reply line as the message, unless the reply starts with "ok";
        // only then is the value returned.
        operator fun invoke(method: String, vararg args: Pair<String, Any?>): Any? =
            call(method, *args).also { assertTrue(it.line, it.line!!.startsWith("ok")) }.value

        fun map(method: String, vararg args: Pair<String, Any?>) = invoke(method, *args) as Map<*, *>

        // Returns the error code without asserting, for calls that are meant to fail.
        fun code(method: String, vararg args: Pair<String, Any?>) = call(method, *args).code

        // Runs initialize, then prepareRegistration with two keys of each one-time kind, then
        // completeRegistration with the device id as the account id. This order is required, since
        // completing before preparing is INVALID_STATE. Returns the prepared material, whose
        // "upload" holds the keys a bundle is made from.
        fun register(username: String): Map<*, *> {
            invoke("initialize")
            val material = map("prepareRegistration", "username" to username, "oneTimeCount" to 2, "kyberCount" to 2)
            invoke("completeRegistration", "accountId" to id)
            return material
        }
    }

    /**
     * Cleared first, so engine 1 of the launched activity is served by a new CryptoRuntime service
     * and not by one left from an earlier test.
     */
    private val launched = run {
        freshProcess()
        Robolectric.buildActivity(MainActivity::class.java).setup()
    }
    private val a = Device(A_ID, Dart.engine(1))
    /**
     * B has its own engine, its own encrypted database file in noBackupFilesDir under a fixed key,
     * and a wipe that deletes only those files. Its handler runs on CryptoRuntime's worker, the
     * same as A's.
     */
    private val b = Device(B_ID, FlutterEngine(app)).also {
        val file = File(app.noBackupFilesDir, "device_b.db")
        val service = LibsignalCryptoService(
            databaseWipe = { SirrCryptoDatabase.deleteDatabaseFiles(file) },
            databaseOpener = { SirrCryptoDatabase.openEncrypted(file, ByteArray(32) { 7 }) },
        )
        CryptoMethodHandler.register(it.engine.dartExecutor.binaryMessenger, service, CryptoRuntime.worker)
    }

    @After
    fun close() {
        // The activity runs through the end of its lifecycle before the shared state is cleared.
        launched.pause().stop().destroy()
        freshProcess()
    }

    /** As a new process: no service or connection is left from an earlier test in this JVM. */
    private fun freshProcess() {
        SirrCryptoDatabase.close()
        // The static service field has no public reset, so reflection sets it to null.
        CryptoRuntime::class.java.getDeclaredField("service").apply { isAccessible = true }.set(null, null)
        // Drops any trust root a test put in the system property.
        System.clearProperty(TrustRoots.SETTING)
    }

    /**
     * Builds the bundle a peer would fetch from another device's upload. It takes the signed
     * prekey, the first one-time prekey and the first Kyber prekey, with device id 1 to match the
     * peer map.
     */
    private fun bundle(upload: Map<*, *>): Map<String, Any?> {
        val signed = upload["signedPreKey"] as Map<*, *>
        val oneTime = (upload["oneTimePreKeys"] as List<*>)[0] as Map<*, *>
        val kyber = (upload["oneTimeKyberPreKeys"] as List<*>)[0] as Map<*, *>
        return mapOf(
            "registrationId" to upload["registrationId"], "deviceId" to 1,
            "preKeyId" to oneTime["id"], "preKey" to oneTime["publicKey"],
            "signedPreKeyId" to signed["id"], "signedPreKey" to signed["publicKey"],
            "signedPreKeySignature" to signed["signature"], "identityKey" to upload["identityKey"],
            "kyberPreKeyId" to kyber["id"], "kyberPreKey" to kyber["publicKey"],
            "kyberPreKeySignature" to kyber["signature"],
        )
    }

    /** Both registered; A has a session from B's bundle. */
    private fun session() {
        a.register("alice.42")
        val upload = b.register("bob.17")["upload"] as Map<*, *>
        // Only A processes a bundle, so A alone holds a session. B gets one when it decrypts A's
        // first message.
        a("processPreKeyBundle", "peer" to b.peer, "bundle" to bundle(upload))
    }

    /** [from] encrypts [text] to [to], who decrypts it; the decrypt reply. */
    private fun send(from: Device, to: Device, text: String): Map<*, *> {
        val message = from.map("encrypt", "peer" to to.peer, "plaintext" to text.toByteArray())
        // Passes on the type that encrypt returned, "prekey" or "whisper", as decrypt requires.
        return to.map("decrypt", "peer" to from.peer, "type" to message["type"], "body" to message["body"])
    }

    @Test
    fun identityAndRegistration() {
        // Before initialize there is no identity, and key uploads answer NOT_INITIALIZED.
        assertNull(a("localIdentity"))
        assertEquals("NOT_INITIALIZED", a.code("generatePreKeyUpload", "oneTimeCount" to 1, "kyberCount" to 1))
        val identity = a.map("initialize")
        assertArrayEquals(identity["identityKey"] as ByteArray, a.map("localIdentity")["identityKey"] as ByteArray)
        // Completing registration with no prepareRegistration first is INVALID_STATE.
        assertEquals("INVALID_STATE", a.code("completeRegistration", "accountId" to A_ID))

        val args = arrayOf("username" to "Alice.42", "oneTimeCount" to 1, "kyberCount" to 1)
        // A three-digit PIN is INVALID_PIN.
        assertEquals("INVALID_PIN", a.code("prepareRegistration", "pin" to "123", *args))
        // In mapOf the last pair with a key wins, so this call sends "alice" rather than
        // "Alice.42", and it is refused as INVALID_USERNAME.
        assertEquals("INVALID_USERNAME", a.code("prepareRegistration", *args, "username" to "alice"))
        val material = a.map("prepareRegistration", "pin" to "123456", *args)
        // "Alice.42" is stored as "alice.42", and its hash matches what usernameHash gives for
        // that name.
        assertEquals("alice.42", material["username"])
        assertArrayEquals(material["usernameHash"] as ByteArray, a("usernameHash", "username" to "alice.42") as ByteArray)
        assertNull(a("usernameHash", "username" to "alice"))
        for (key in listOf("usernameProof", "authToken", "unidentifiedAccessKey", "registrationLock")) {
            assertTrue(key, (material[key] as ByteArray).isNotEmpty())
        }
        // With no PIN there is no registration lock.
        assertNull(a.map("prepareRegistration", "pin" to null, *args)["registrationLock"])

        assertNull(a("deviceCredentials"))
        // deviceCredentials stays null until registration completes, then carries the account id,
        // device 1 and a 32-byte auth token.
        a("completeRegistration", "accountId" to A_ID)
        val credentials = a.map("deviceCredentials")
        assertEquals(A_ID, credentials["accountId"])
        assertEquals(A_ID, a.map("localIdentity")["accountId"])
        assertEquals(1, credentials["deviceId"])
        assertEquals(32, (credentials["authToken"] as ByteArray).size)
    }

    @Test
    fun twoDevicesExchangeMessages() {
        session()
        val nobody = mapOf("name" to "nobody", "deviceId" to 1)
        // Encrypting to a peer with no session is NO_SESSION.
        assertEquals("NO_SESSION", a.code("encrypt", "peer" to nobody, "plaintext" to byteArrayOf(1)))
        // B registered with two keys of each kind and none has been used yet.
        assertEquals(mapOf("oneTime" to 2, "oneTimeKyber" to 2), b("preKeyCounts"))
        assertEquals(true, a("hasSession", "peer" to b.peer))
        assertEquals(false, b("hasSession", "peer" to a.peer))

        val hi = a.map("encrypt", "peer" to b.peer, "plaintext" to "hi".toByteArray())
        // The first message on a new session is a prekey message. Decrypting it uses one one-time
        // key and one Kyber key of B's (2 to 1 each) and gives B its session.
        assertEquals("prekey", hi["type"])
        val opened = b.map("decrypt", "peer" to a.peer, "type" to "prekey", "body" to hi["body"])
        assertEquals("hi", String(opened["plaintext"] as ByteArray))
        assertEquals(false, opened["senderIdentityUnacknowledged"])
        assertEquals(mapOf("oneTime" to 1, "oneTimeKyber" to 1), b("preKeyCounts"))
        assertEquals(true, b("hasSession", "peer" to a.peer))

        val reply = b.map("encrypt", "peer" to a.peer, "plaintext" to "hello".toByteArray())
        assertEquals("whisper", reply["type"])
        val body = reply["body"] as ByteArray
        // Changes one byte in the middle of a copy, so the untouched body is still there for the
        // checks that follow.
        val changed = body.copyOf().also { it[it.size / 2] = (it[it.size / 2] + 1).toByte() }
        assertEquals("INVALID_MESSAGE", a.code("decrypt", "peer" to b.peer, "type" to "whisper", "body" to changed))
        // A type other than prekey or whisper is INVALID_ARGUMENT.
        assertEquals("INVALID_ARGUMENT", a.code("decrypt", "peer" to b.peer, "type" to "other", "body" to body))
        assertEquals("hello", String(a.map("decrypt", "peer" to b.peer, "type" to "whisper", "body" to body)["plaintext"] as ByteArray))
        // The same body decrypted a second time is DUPLICATE_MESSAGE.
        assertEquals("DUPLICATE_MESSAGE", a.code("decrypt", "peer" to b.peer, "type" to "whisper", "body" to body))
        // Once B's reply has reached A, A's messages are whisper and no longer prekey.
        assertEquals("whisper", a.map("encrypt", "peer" to b.peer, "plaintext" to byteArrayOf(2))["type"])
    }

    @Test
    fun signedPreKeysRotateAndConfirm() {
        a("initialize")
        val now = System.currentTimeMillis()
        val first = a.map("signedPreKeysForUpload", "nowMillis" to now)
        assertEquals(true, first["needsUpload"])
        val signedId = (first["signedPreKey"] as Map<*, *>)["id"]
        val kyberId = (first["lastResortKyberPreKey"] as Map<*, *>)["id"]
        // Confirming an id that was never handed out is INVALID_KEY.
        assertEquals("INVALID_KEY", a.code("confirmSignedPreKeysUploaded", "signedPreKeyId" to 99, "lastResortKyberPreKeyId" to kyberId))
        a("confirmSignedPreKeysUploaded", "signedPreKeyId" to signedId, "lastResortKyberPreKeyId" to kyberId)
        // A minute later the confirmed keys are still current: nothing needs uploading, and the id
        // is unchanged.
        val same = a.map("signedPreKeysForUpload", "nowMillis" to now + 60_000)
        assertEquals(false, same["needsUpload"])
        assertEquals(signedId, (same["signedPreKey"] as Map<*, *>)["id"])
        // Eight days on, the signed prekey and the last-resort Kyber key are both replaced and
        // need uploading again.
        val later = a.map("signedPreKeysForUpload", "nowMillis" to now + 8 * 24 * 3_600_000L)
        assertEquals(true, later["needsUpload"])
        assertNotEquals(signedId, (later["signedPreKey"] as Map<*, *>)["id"])
        assertNotEquals(kyberId, (later["lastResortKyberPreKey"] as Map<*, *>)["id"])
    }

    @Test
    fun sealedSenderUnderALocalTrustRoot() {
        session()
        val root = ECKeyPair.generate()
        // The root's serialized public key in base64 becomes the trust root, so sender
        // certificates must chain to this root.
        System.setProperty(TrustRoots.SETTING, Base64.getEncoder().encodeToString(root.publicKey.serialize()))
        val now = System.currentTimeMillis()
        val identity = IdentityKey(a.map("localIdentity")["identityKey"] as ByteArray).publicKey
        // Issues a server certificate signed by under, then a sender certificate for A's account,
        // device 1 and identity key, which expires one hour after now.
        fun certificate(under: ECKeyPair): ByteArray {
            val server = ECKeyPair.generate()
            return ServerCertificate(under.privateKey, 1, server.publicKey)
                .issue(server.privateKey, A_ID, Optional.empty(), 1, identity, now + 3_600_000).serialized
        }
        val certificate = certificate(root)
        // Saving answers with the certificate's expiry. At that exact moment the stored
        // certificate is no longer given out.
        assertEquals(now + 3_600_000, a("saveSenderCertificate", "certificate" to certificate, "nowMillis" to now))
        assertArrayEquals(certificate, a.map("storedSenderCertificate", "nowMillis" to now)["certificate"] as ByteArray)
        assertNull(a("storedSenderCertificate", "nowMillis" to now + 3_600_000))

        val sealed = a.map("sealedEncrypt", "peer" to b.peer, "senderCertificate" to certificate, "plaintext" to "hi".toByteArray())
        val received = b.map("sealedReceive", "relayId" to "r1", "envelope" to sealed["envelope"], "receivedAtMillis" to now, "nowMillis" to now)
        assertEquals("hi", String(received["plaintext"] as ByteArray))
        assertEquals(a.peer, received["sender"])
        assertEquals(true, received["preKeyMessage"])
        // A relay id seen before is answered from what was staged for it, so even a one-byte
        // envelope returns "hi".
        val again = b.map("sealedReceive", "relayId" to "r1", "envelope" to byteArrayOf(0), "receivedAtMillis" to now, "nowMillis" to now)
        assertEquals("hi", String(again["plaintext"] as ByteArray))
        assertEquals(listOf("r1"), (b("stagedMessages") as List<*>).map { (it as Map<*, *>)["relayId"] })
        // A message stays staged under its relay id until it is released, and the list is empty
        // after that.
        b("releaseStaged", "relayId" to "r1")
        assertEquals(emptyList<Any>(), b("stagedMessages"))

        val other = certificate(ECKeyPair.generate())
        val forged = a.map("sealedEncrypt", "peer" to b.peer, "senderCertificate" to other, "plaintext" to "x".toByteArray())
        // A certificate under any other root is INVALID_CERTIFICATE. The live path takes no relay
        // id and leaves nothing staged.
        assertEquals("INVALID_CERTIFICATE", b.code("sealedReceiveLive", "envelope" to forged["envelope"], "nowMillis" to now))
        val live = a.map("sealedEncrypt", "peer" to b.peer, "senderCertificate" to certificate, "plaintext" to "live".toByteArray())
        assertEquals("live", String(b.map("sealedReceiveLive", "envelope" to live["envelope"], "nowMillis" to now)["plaintext"] as ByteArray))
        assertEquals(emptyList<Any>(), b("stagedMessages"))

        // True only for the certificate's own sender, before its expiry and under the trust root.
        // One millisecond after expiry it is false.
        fun check(cert: ByteArray, peer: Map<String, Any>, at: Long) =
            b("checkPeerCertificate", "certificate" to cert, "peer" to peer, "atMillis" to at)
        assertEquals(true, check(certificate, a.peer, now))
        assertEquals(false, check(certificate, b.peer, now))
        assertEquals(false, check(certificate, a.peer, now + 3_600_001))
        assertEquals(false, check(other, a.peer, now))
    }

    @Test
    fun safetyNumbersAgreeAndVerify() {
        session()
        send(a, b, "hi")
        val fromA = a.map("safetyNumber", "peer" to b.peer)
        val fromB = b.map("safetyNumber", "peer" to a.peer)
        // A safety number is 60 digits, and both sides compute the same one.
        assertEquals(60, (fromA["digits"] as String).length)
        assertEquals(fromA["digits"], fromB["digits"])
        // A scan must show the other side's payload: B's confirms, while A's own does not.
        assertEquals(true, a("confirmSafetyNumberScan", "peer" to b.peer, "scanned" to fromB["qrPayload"]))
        assertEquals(false, a("confirmSafetyNumberScan", "peer" to b.peer, "scanned" to fromA["qrPayload"]))
        assertEquals(false, fromA["verified"])
        a("setSafetyNumberVerified", "peer" to b.peer, "verified" to true)
        assertEquals(true, a.map("safetyNumber", "peer" to b.peer)["verified"])
        // There is no session with device 2, so it has no safety number.
        assertNull(a("safetyNumber", "peer" to mapOf("name" to B_ID, "deviceId" to 2)))
    }

    @Test
    fun changedIdentityIsFlaggedUntilAcknowledged() {
        session()
        send(a, b, "hi")
        val oldKey = a.map("identityStatus", "peer" to b.peer)["identityKey"] as ByteArray
        a("setSafetyNumberVerified", "peer" to b.peer, "verified" to true)

        // B wipes and registers again under the same name with a new identity, then starts a
        // session from A's fresh upload.
        b("wipeLocalAccount")
        b.register("bob.17")
        val aUpload = a.map("generatePreKeyUpload", "oneTimeCount" to 1, "kyberCount" to 1)
        b("processPreKeyBundle", "peer" to a.peer, "bundle" to bundle(aUpload))
        val first = send(b, a, "new phone")
        assertEquals(true, first["senderIdentityUnacknowledged"])
        // identityChangedByThisMessage is true only on the first message under the new key.
        // senderIdentityUnacknowledged stays true on every message until A acknowledges.
        assertEquals(true, first["identityChangedByThisMessage"])
        val status = a.map("identityStatus", "peer" to b.peer)
        assertEquals(true, status["changedUnacknowledged"])
        assertFalse(oldKey.contentEquals(status["identityKey"] as ByteArray))
        // The changed key drops the verified mark, and A cannot encrypt to B (UNTRUSTED_IDENTITY)
        // until it acknowledges.
        assertEquals(false, a.map("safetyNumber", "peer" to b.peer)["verified"])
        assertEquals("UNTRUSTED_IDENTITY", a.code("encrypt", "peer" to b.peer, "plaintext" to byteArrayOf(1)))

        val second = send(b, a, "again")
        assertEquals(true, second["senderIdentityUnacknowledged"])
        assertEquals(false, second["identityChangedByThisMessage"])
        a("acknowledgeIdentity", "peer" to b.peer)
        assertEquals(false, a.map("identityStatus", "peer" to b.peer)["changedUnacknowledged"])
        assertEquals("ok", String(send(a, b, "ok")["plaintext"] as ByteArray))
    }

    @Test
    fun profileKeysAndAccessKeys() {
        // A's profile fields are encrypted under A's profile key. B can read them only after
        // storing that key, and before that B has no access key for A.
        val name = a("encryptProfileField", "field" to "name", "value" to "Alice")
        val key = a("profileKeyForSharing") as ByteArray
        assertNull(b("accessKeyFor", "accountId" to A_ID))
        assertEquals("INVALID_STATE", b.code("decryptProfileField", "accountId" to A_ID, "field" to "name", "ciphertext" to name))
        // A 5-byte profile key is refused as INVALID_KEY.
        assertEquals("INVALID_KEY", b.code("storeContactProfileKey", "accountId" to A_ID, "profileKey" to ByteArray(5)))
        b("storeContactProfileKey", "accountId" to A_ID, "profileKey" to key)
        assertEquals("Alice", b("decryptProfileField", "accountId" to A_ID, "field" to "name", "ciphertext" to name))
        // The field name is bound to the ciphertext: the same ciphertext read as "bio" is
        // INVALID_MESSAGE.
        assertEquals("INVALID_MESSAGE", b.code("decryptProfileField", "accountId" to A_ID, "field" to "bio", "ciphertext" to name))
        // B's access key for A, derived from the stored profile key, matches A's own.
        assertArrayEquals(a("myAccessKey") as ByteArray, b("accessKeyFor", "accountId" to A_ID) as ByteArray)

        val rotated = a.map("rotateProfileKey")
        assertArrayEquals(rotated["unidentifiedAccessKey"] as ByteArray, a("myAccessKey") as ByteArray)
        // After rotation, B still holds the old key: its access key for A no longer matches, and
        // it cannot read fields encrypted afterwards.
        assertFalse((rotated["unidentifiedAccessKey"] as ByteArray).contentEquals(b("accessKeyFor", "accountId" to A_ID) as ByteArray))
        val renamed = a("encryptProfileField", "field" to "name", "value" to "Alice")
        assertEquals("INVALID_MESSAGE", b.code("decryptProfileField", "accountId" to A_ID, "field" to "name", "ciphertext" to renamed))
        b("forgetContactProfileKey", "accountId" to A_ID)
        assertNull(b("accessKeyFor", "accountId" to A_ID))
    }

    @Test
    fun appLockCodeWithLockout() {
        // A lockedUntil of 0 means no lockout is running.
        assertEquals(mapOf("enabled" to false, "biometric" to false, "lockedUntil" to 0L), a("appLockStatus"))
        // A three-digit code is refused, while four and eight digits are accepted.
        assertEquals("INVALID_PIN", a.code("setAppLockCode", "code" to "123"))
        a("setAppLockCode", "code" to "2468")
        a("setAppLockBiometric", "enabled" to true)
        assertEquals(mapOf("enabled" to true, "biometric" to true, "lockedUntil" to 0L), a("appLockStatus"))
        assertEquals(false, a.map("disableAppLock", "code" to "1111")["ok"])
        assertEquals(mapOf("ok" to true, "lockedUntil" to 0L), a("disableAppLock", "code" to "2468"))
        assertEquals(false, a.map("appLockStatus")["enabled"])

        a("setAppLockCode", "code" to "13572468")
        // Five wrong codes simply fail. The sixth starts a lockout about 30 seconds long, during
        // which even the right code fails with the same lockedUntil.
        repeat(5) { assertEquals(mapOf("ok" to false, "lockedUntil" to 0L), a("verifyAppLockCode", "code" to "0000")) }
        val before = System.currentTimeMillis()
        val locked = a.map("verifyAppLockCode", "code" to "0000")["lockedUntil"] as Long
        assertTrue(locked - before in 29_000..31_000)
        assertEquals(mapOf("ok" to false, "lockedUntil" to locked), a("verifyAppLockCode", "code" to "13572468"))
        assertEquals(locked, a.map("appLockStatus")["lockedUntil"])
    }

    @Test
    fun wipeLeavesNoDatabaseOrKeyAndInitializeStartsAnew() {
        val old = a.map("initialize")["identityKey"] as ByteArray
        // initialize creates the crypto database file. The wipe removes both that file and its key
        // material, and a new initialize makes a new identity.
        assertTrue(CRYPTO.databaseFile(app).exists())
        a("wipeLocalAccount")
        assertFalse(CRYPTO.databaseFile(app).exists())
        assertFalse(DatabaseKeyManager(app).hasKeyMaterial(CRYPTO))
        assertNull(a("localIdentity"))
        assertFalse(old.contentEquals(a.map("initialize")["identityKey"] as ByteArray))

        SirrCryptoDatabase.close()
        DatabaseKeyManager(app).removeKeyMaterial(CRYPTO)
        // This service opens the app's own crypto database after its key material was removed, so
        // reading the identity is refused with KEYSTORE_UNAVAILABLE.
        val reopened = LibsignalCryptoService({}, { SirrCryptoDatabase.open(app) })
        val refused = assertThrows(SirrCryptoException::class.java) { reopened.localIdentity() }
        assertEquals(CryptoErrorCode.KEYSTORE_UNAVAILABLE, refused.code)
    }

    private companion object {
        const val A_ID = "0b6f3c1e-7a52-4c8e-9d1a-2f4b6a8c0e11"
        const val B_ID = "5d2e8f40-1c3b-4a6d-8e9f-0a1b2c3d4e5f"
    }
}
