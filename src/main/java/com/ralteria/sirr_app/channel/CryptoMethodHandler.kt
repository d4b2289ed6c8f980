/*
 * Bridges Dart method calls to a crypto service. Each incoming name is first checked against a
 * fixed name set. It is then handed to a worker thread, where a single when-branch type-checks its
 * arguments, calls the service, and flattens the result into maps, lists, byte arrays, strings,
 * numbers and booleans for the standard codec. Argument helpers throw a private exception that
 * becomes the INVALID_ARGUMENT error, and any other unexpected throwable becomes INTERNAL. Each
 * call gets one reply, which is built as a closure on the worker and handed to a replaceable
 * main-thread poster.
 */
package com.ralteria.sirr_app.channel

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.ralteria.sirr_app.crypto.Ciphertext
import com.ralteria.sirr_app.crypto.CiphertextType
import com.ralteria.sirr_app.crypto.CryptoErrorCode
import com.ralteria.sirr_app.crypto.KyberPreKeyPublic
import com.ralteria.sirr_app.crypto.LocalIdentityInfo
import com.ralteria.sirr_app.crypto.PeerAddress
import com.ralteria.sirr_app.crypto.PeerPreKeyBundle
import com.ralteria.sirr_app.crypto.PreKeyUpload
import com.ralteria.sirr_app.crypto.ProfileField
import com.ralteria.sirr_app.crypto.SealedIncoming
import com.ralteria.sirr_app.crypto.SirrCryptoException
import com.ralteria.sirr_app.crypto.SirrCryptoService
import com.ralteria.sirr_app.storage.ContentOpenLock
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.Executor

/**
 * MethodChannel server for [SirrCryptoService]: local session engine,
 * registration, pre-key lifecycle, sealed sender and its receive pipeline,
 * the profile cryptography, the app-lock primitives, safety numbers, and
 * local wipe.
 *
 * Every engine call runs on [worker], so the channel callback returns
 * immediately without touching the UI thread. Completions are dispatched
 * to the main thread, as Flutter requires. Engine failures carry
 * [CryptoErrorCode]'s name as the error code.
 */
public class CryptoMethodHandler(
    private val service: SirrCryptoService,
    private val worker: Executor,
    private val postToMain: (Runnable) -> Unit = { MAIN.post(it) },
) : MethodChannel.MethodCallHandler {

    // Names outside METHODS are answered with notImplemented right away on the calling thread, and
    // the worker is never used for them. Every other call is queued on the worker, so its result
    // arrives later. The try expression evaluates to a closure instead of calling result directly,
    // so the reply goes through postToMain on every path, including when dispatch throws.
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method !in METHODS) {
            result.notImplemented()
            return
        }
        // This handler imposes no order between concurrent calls. Whether two queued calls run one
        // after another or in parallel depends on the executor passed in.
        worker.execute {
            val completion: () -> Unit = try {
                // dispatch may return null for calls with nothing to report, or a primitive,
                // ByteArray, List or Map. The value is captured as it is and sent later.
                val value = dispatch(call)
                val callback: () -> Unit = { result.success(value) }
                callback
            } catch (error: SirrCryptoException) {
                // Only these two storage-level codes produce a log line. Every other engine code
                // reaches Dart silently.
                if (
                    error.code == CryptoErrorCode.KEYSTORE_UNAVAILABLE ||
                    error.code == CryptoErrorCode.STORE_CORRUPT
                ) {
                    // Log the method, the reason code and the cause's
                    // exception class for storage-level failures.
                    Log.e(
                        TAG,
                        "${call.method}: ${error.code}: ${error.message} " +
                            "(cause=${error.cause?.javaClass?.simpleName})",
                    )
                }
                // No details object is sent; Dart receives only the code and the engine's own
                // message.
                val callback: () -> Unit =
                    { result.error(error.code.name, error.message, null) }
                callback
            } catch (error: ArgumentException) {
                // The message names the offending key, for example "oneTimeCount must be an int".
                // This catch must stay ahead of the Throwable catch, or argument errors would be
                // reported as INTERNAL.
                val callback: () -> Unit =
                    { result.error("INVALID_ARGUMENT", error.message, null) }
                callback
            } catch (error: Throwable) {
                // Unexpected errors reach Dart only as their class name,
                // never with their message.
                Log.e(TAG, "${call.method}: unexpected ${error.javaClass.name}", error)
                // simpleName drops the package. For example, a NullPointerException inside the
                // engine reaches Dart as code INTERNAL with the message "NullPointerException".
                // The full throwable and stack trace exist only in the log.
                val callback: () -> Unit =
                    { result.error("INTERNAL", error.javaClass.simpleName, null) }
                callback
            }
            // Posting happens after the try has produced its closure, so result is touched only
            // where postToMain runs it. The default poster uses the shared main-looper Handler,
            // and the constructor parameter lets callers substitute another.
            postToMain(Runnable { completion() })
        }
    }

    // Maps each method name to one service call. The argument helpers are evaluated before the
    // service is invoked, so a malformed argument throws ArgumentException without reaching the
    // engine. Branches ending in null give Dart a null success. onMethodCall filters names through
    // METHODS first, so the else branch fires only when that set and these branches disagree.
    private fun dispatch(call: MethodCall): Any? = when (call.method) {
        // ── Local session engine ────────────────────────────────────
        "initialize" -> service.initialize().toMap()
        "localIdentity" -> service.localIdentity()?.toMap()
        "generatePreKeyUpload" -> service.generatePreKeyUpload(
            intArg(call, "oneTimeCount"),
            intArg(call, "kyberCount"),
        ).toMap()
        "processPreKeyBundle" -> {
            // Fields of the nested map are read with the map helpers. A wrongly typed or
            // out-of-range field fails with its own key, for example "signedPreKeyId must be an
            // int".
            val bundle = mapArg(call, "bundle")
            // preKeyId and preKey are optional: a missing or null entry gives null, but a present
            // entry of the wrong type still fails. All Kyber fields and the signed pre-key fields
            // are mandatory.
            service.processPreKeyBundle(
                address(call),
                PeerPreKeyBundle(
                    registrationId = intFromMap(bundle, "registrationId"),
                    deviceId = intFromMap(bundle, "deviceId"),
                    preKeyId = optIntFromMap(bundle, "preKeyId"),
                    preKey = optBytesFromMap(bundle, "preKey"),
                    signedPreKeyId = intFromMap(bundle, "signedPreKeyId"),
                    signedPreKey = bytesFromMap(bundle, "signedPreKey"),
                    signedPreKeySignature = bytesFromMap(bundle, "signedPreKeySignature"),
                    identityKey = bytesFromMap(bundle, "identityKey"),
                    kyberPreKeyId = intFromMap(bundle, "kyberPreKeyId"),
                    kyberPreKey = bytesFromMap(bundle, "kyberPreKey"),
                    kyberPreKeySignature = bytesFromMap(bundle, "kyberPreKeySignature"),
                ),
            )
            null
        }
        "encrypt" -> service.encrypt(address(call), bytesArg(call, "plaintext"))
            .let { ciphertext ->
                mapOf(
                    "type" to ciphertext.type.wire(),
                    "body" to ciphertext.body,
                )
            }
        "decrypt" -> {
            // Named arguments are evaluated in order, so a type other than "prekey" or "whisper"
            // fails before the body is read.
            val ciphertext = Ciphertext(
                type = stringArg(call, "type").toCiphertextType(),
                body = bytesArg(call, "body"),
            )
            // The two identity flags from the service result are forwarded unchanged beside the
            // plaintext.
            val result = service.decrypt(address(call), ciphertext)
            mapOf(
                "plaintext" to result.plaintext,
                "senderIdentityUnacknowledged" to result.senderIdentityUnacknowledged,
                "identityChangedByThisMessage" to result.identityChangedByThisMessage,
            )
        }
        "hasSession" -> service.hasSession(address(call))
        "identityStatus" -> service.identityStatus(address(call)).let { status ->
            mapOf(
                "identityKey" to status.identityKey,
                "changedUnacknowledged" to status.changedUnacknowledged,
            )
        }
        "acknowledgeIdentity" -> {
            service.acknowledgeIdentity(address(call))
            null
        }
        "preKeyCounts" -> service.preKeyCounts().let { counts ->
            mapOf("oneTime" to counts.oneTime, "oneTimeKyber" to counts.oneTimeKyber)
        }

        // ── Registration ────────────────────────────────────────────
        "prepareRegistration" -> {
            // An absent key and an explicit null both mean no PIN.
            val pin = argumentMap(call)["pin"]
            // The elvis belongs to the else branch. A null entry therefore short-circuits to null,
            // while a present non-string such as 42 makes the safe cast yield null and throws.
            val pinValue = if (pin == null) null else pin as? String
                ?: throw ArgumentException("pin must be a string or null")
            val material = service.prepareRegistration(
                username = stringArg(call, "username"),
                pin = pinValue,
                oneTimeCount = intArg(call, "oneTimeCount"),
                kyberCount = intArg(call, "kyberCount"),
            )
            // The nested upload uses PreKeyUpload.toMap, so it has the same shape
            // generatePreKeyUpload returns.
            mapOf(
                "upload" to material.upload.toMap(),
                "username" to material.username,
                "usernameHash" to material.usernameHash,
                "usernameProof" to material.usernameProof,
                "authToken" to material.authToken,
                "unidentifiedAccessKey" to material.unidentifiedAccessKey,
                "registrationLock" to material.registrationLock,
            )
        }
        "completeRegistration" -> {
            service.completeRegistration(stringArg(call, "accountId"))
            null
        }
        "deviceCredentials" -> service.deviceCredentials()?.let { creds ->
            mapOf(
                "accountId" to creds.accountId,
                "deviceId" to creds.deviceId,
                "authToken" to creds.authToken,
            )
        }
        "usernameHash" -> service.usernameHash(stringArg(call, "username"))

        // ── Pre-key lifecycle ───────────────────────────────────────
        "signedPreKeysForUpload" -> {
            // The clock here comes from Dart as nowMillis. The app-lock verify and disable
            // branches instead read System.currentTimeMillis() on the worker.
            val result = service.signedPreKeysForUpload(longArg(call, "nowMillis"))
            mapOf(
                "signedPreKey" to mapOf(
                    "id" to result.signedPreKey.id,
                    "publicKey" to result.signedPreKey.publicKey,
                    "signature" to result.signedPreKey.signature,
                ),
                "lastResortKyberPreKey" to result.lastResortKyberPreKey.toMap(),
                "needsUpload" to result.needsUpload,
            )
        }
        "confirmSignedPreKeysUploaded" -> {
            // Both ids go through intArg, so a Long above Int.MAX_VALUE is rejected rather than
            // wrapped.
            service.confirmSignedPreKeysUploaded(
                signedPreKeyId = intArg(call, "signedPreKeyId"),
                lastResortKyberPreKeyId = intArg(call, "lastResortKyberPreKeyId"),
            )
            null
        }

        // ── Wipe ────────────────────────────────────────────────────
        "wipeLocalAccount" -> {
            // The wipe runs while holding the process-wide content-open lock.
            ContentOpenLock.process.holding(WIPE_OWNER, ContentOpenLock.TIMEOUT_MS) {
                // WIPE_OWNER is the holder and ContentOpenLock.TIMEOUT_MS bounds the wait. Any
                // exception thrown by holding or by the wipe flows to the catch blocks in
                // onMethodCall like any other dispatch failure.
                service.wipeLocalAccount()
            }
            null
        }

        // ── Sealed-sender source ────────────────────────────────────
        "saveSenderCertificate" -> service.saveSenderCertificate(
            bytesArg(call, "certificate"),
            longArg(call, "nowMillis"),
        )
        "storedSenderCertificate" -> service.storedSenderCertificate(
            longArg(call, "nowMillis"),
        )?.let { stored ->
            mapOf("certificate" to stored.certificate, "expiresAt" to stored.expiresAt)
        }
        "sealedEncrypt" -> service.sealedEncrypt(
            address(call),
            bytesArg(call, "senderCertificate"),
            bytesArg(call, "plaintext"),
        ).let { outgoing ->
            mapOf(
                "envelope" to outgoing.envelope,
                "remoteRegistrationId" to outgoing.remoteRegistrationId,
            )
        }

        // ── Sealed-sender receive ───────────────────────────────────
        "sealedReceive" -> service.sealedReceive(
            stringArg(call, "relayId"),
            bytesArg(call, "envelope"),
            longArg(call, "receivedAtMillis"),
            longArg(call, "nowMillis"),
        ).toMap()
        "stagedMessages" -> service.stagedMessages().map { it.toMap() }
        "releaseStaged" -> {
            service.releaseStaged(stringArg(call, "relayId"))
            null
        }
        "sealedReceiveLive" -> service.sealedReceiveLive(
            bytesArg(call, "envelope"),
            longArg(call, "nowMillis"),
        ).toMap()
        "checkPeerCertificate" -> service.checkPeerCertificate(
            bytesArg(call, "certificate"),
            address(call),
            longArg(call, "atMillis"),
        )

        // ── Profiles and access keys ────────────────────────────────
        "profileKeyForSharing" -> service.profileKeyForSharing()
        "rotateProfileKey" -> service.rotateProfileKey().let { rotated ->
            mapOf(
                "profileKey" to rotated.profileKey,
                "unidentifiedAccessKey" to rotated.unidentifiedAccessKey,
            )
        }
        "storeContactProfileKey" -> {
            service.storeContactProfileKey(
                stringArg(call, "accountId"),
                bytesArg(call, "profileKey"),
            )
            null
        }
        "accessKeyFor" -> service.accessKeyFor(stringArg(call, "accountId"))
        "myAccessKey" -> service.myAccessKey()
        "forgetContactProfileKey" -> {
            service.forgetContactProfileKey(stringArg(call, "accountId"))
            null
        }
        "encryptProfileField" -> service.encryptProfileField(
            profileField(call),
            stringArg(call, "value"),
        )
        "decryptProfileField" -> service.decryptProfileField(
            stringArg(call, "accountId"),
            profileField(call),
            bytesArg(call, "ciphertext"),
        )

        // ── App-lock primitives ─────────────────────────────────────
        "appLockStatus" -> service.appLockStatus().let { status ->
            mapOf(
                "enabled" to status.enabled,
                "biometric" to status.biometric,
                "lockedUntil" to status.lockedUntilMillis,
            )
        }
        "setAppLockCode" -> {
            service.setAppLockCode(stringArg(call, "code"))
            null
        }
        "verifyAppLockCode" -> service.verifyAppLockCode(
            stringArg(call, "code"),
            System.currentTimeMillis(),
        ).let { attempt ->
            mapOf("ok" to attempt.ok, "lockedUntil" to attempt.lockedUntilMillis)
        }
        "setAppLockBiometric" -> {
            // Only a Boolean true enables. A missing key, null, false, or any non-boolean value
            // such as the string "true" disables, and none of these raises an argument error.
            service.setAppLockBiometric(argumentMap(call)["enabled"] == true)
            null
        }
        "disableAppLock" -> service.disableAppLock(
            stringArg(call, "code"),
            System.currentTimeMillis(),
        ).let { attempt ->
            mapOf("ok" to attempt.ok, "lockedUntil" to attempt.lockedUntilMillis)
        }

        // ── Safety numbers ──────────────────────────────────────────
        "safetyNumber" -> service.safetyNumber(address(call))?.let { view ->
            mapOf(
                "digits" to view.digits,
                "qrPayload" to view.qrPayload,
                "verified" to view.verified,
                "changedUnacknowledged" to view.changedUnacknowledged,
            )
        }
        "confirmSafetyNumberScan" -> service.confirmSafetyNumberScan(
            address(call),
            bytesArg(call, "scanned"),
        )
        "setSafetyNumberVerified" -> {
            // verified is read the same lenient way: anything other than Boolean true counts as
            // false.
            service.setSafetyNumberVerified(
                address(call),
                argumentMap(call)["verified"] == true,
            )
            null
        }

        else -> throw ArgumentException("unknown method ${call.method}")
    }

    // Marks malformed arguments, and onMethodCall maps it to INVALID_ARGUMENT. Being private to
    // this class, it cannot come from engine code, so engine errors never carry that code.
    private class ArgumentException(message: String) : Exception(message)

    // ── Wire conversions ────────────────────────────────────────────

    private fun LocalIdentityInfo.toMap(): Map<String, Any> = mapOf(
        "accountId" to accountId,
        "deviceId" to deviceId,
        "registrationId" to registrationId,
        "identityKey" to identityKey,
    )

    // sender is nested as a name and deviceId map, the same shape address() reads from a "peer"
    // argument.
    private fun SealedIncoming.toMap(): Map<String, Any> = mapOf(
        "relayId" to relayId,
        "receivedAtMillis" to receivedAtMillis,
        "sender" to mapOf("name" to sender.name, "deviceId" to sender.deviceId),
        "plaintext" to plaintext,
        "preKeyMessage" to preKeyMessage,
        "senderIdentityUnacknowledged" to senderIdentityUnacknowledged,
        "identityChangedByThisMessage" to identityChangedByThisMessage,
    )

    // Shared by the signed-pre-key reply and by PreKeyUpload for both the last-resort key and each
    // one-time Kyber key, so all of them carry id, publicKey and signature.
    private fun KyberPreKeyPublic.toMap(): Map<String, Any> = mapOf(
        "id" to id,
        "publicKey" to publicKey,
        "signature" to signature,
    )

    // Classic one-time pre-keys carry only id and publicKey, unlike the Kyber entries, which also
    // carry a signature.
    private fun PreKeyUpload.toMap(): Map<String, Any> = mapOf(
        "registrationId" to registrationId,
        "identityKey" to identityKey,
        "signedPreKey" to mapOf(
            "id" to signedPreKey.id,
            "publicKey" to signedPreKey.publicKey,
            "signature" to signedPreKey.signature,
        ),
        "lastResortKyberPreKey" to lastResortKyberPreKey.toMap(),
        "oneTimePreKeys" to oneTimePreKeys.map { key ->
            mapOf("id" to key.id, "publicKey" to key.publicKey)
        },
        "oneTimeKyberPreKeys" to oneTimeKyberPreKeys.map { it.toMap() },
    )

    // Inverse of toCiphertextType. Because a when expression over an enum must be exhaustive, a
    // new CiphertextType constant won't compile until it is mapped here.
    private fun CiphertextType.wire(): String = when (this) {
        CiphertextType.PREKEY -> "prekey"
        CiphertextType.WHISPER -> "whisper"
    }

    // Matching is exact and case-sensitive, so "PreKey" or "WHISPER" is rejected.
    private fun String.toCiphertextType(): CiphertextType = when (this) {
        "prekey" -> CiphertextType.PREKEY
        "whisper" -> CiphertextType.WHISPER
        else -> throw ArgumentException("type must be 'prekey' or 'whisper'")
    }

    // ── Argument plumbing ───────────────────────────────────────────

    @Suppress("UNCHECKED_CAST")
    private fun argumentMap(call: MethodCall): Map<String, Any?> =
        call.arguments as? Map<String, Any?>
            ?: throw ArgumentException("arguments must be a map")

    // Delegates to intFromMap, so top-level and nested integers share the same range check.
    private fun intArg(call: MethodCall, key: String): Int =
        intFromMap(argumentMap(call), key)

    // No range check is needed here because both Int and Long widen losslessly to Long.
    private fun longArg(call: MethodCall, key: String): Long =
        when (val value = argumentMap(call)[key]) {
            // Dart may deliver a Long as Int when it fits 32 bits.
            is Int -> value.toLong()
            is Long -> value
            else -> throw ArgumentException("$key must be an integer")
        }

    private fun bytesArg(call: MethodCall, key: String): ByteArray =
        bytesFromMap(argumentMap(call), key)

    // A missing key and a non-string value fail with the same message.
    private fun stringArg(call: MethodCall, key: String): String =
        argumentMap(call)[key] as? String ?: throw ArgumentException("$key must be a string")

    private fun mapArg(call: MethodCall, key: String): Map<*, *> =
        argumentMap(call)[key] as? Map<*, *> ?: throw ArgumentException("$key must be a map")

    /**
     * The profile field addressed by a call, in its lowercase wire form.
     * Unknown fields fail at the boundary rather than reaching the engine.
     */
    private fun profileField(call: MethodCall): ProfileField =
        when (argumentMap(call)["field"]) {
            "name" -> ProfileField.NAME
            "avatar" -> ProfileField.AVATAR
            "bio" -> ProfileField.BIO
            else -> throw ArgumentException("unknown profile field")
        }

    // Reads the nested "peer" map. For example, {"name": "a", "deviceId": 1} gives
    // PeerAddress("a", 1). deviceId goes through intFromMap, so a Long outside Int range is
    // rejected.
    private fun address(call: MethodCall): PeerAddress {
        val peer = mapArg(call, "peer")
        val name = peer["name"] as? String
            ?: throw ArgumentException("peer.name must be a string")
        return PeerAddress(name, intFromMap(peer, "deviceId"))
    }

    // Checked Long → Int conversion: a silent truncating toInt() would
    // wrap an out-of-range id.
    private fun intFromMap(map: Map<*, *>, key: String): Int = when (val value = map[key]) {
        is Int -> value
        is Long -> value.toInt().also { narrowed ->
            if (narrowed.toLong() != value) {
                // Example: 3000000000L narrows to -1294967296, which does not widen back to the
                // original, so the call fails with "<key> out of range".
                throw ArgumentException("$key out of range")
            }
        }
        else -> throw ArgumentException("$key must be an int")
    }

    // An absent key and an explicit null are treated alike; only a non-null value is type-checked.
    private fun optIntFromMap(map: Map<*, *>, key: String): Int? =
        if (map[key] == null) null else intFromMap(map, key)

    // The value must already be a ByteArray, which the standard message codec produces for a Dart
    // Uint8List. A plain Dart List<int> arrives as a List and fails.
    private fun bytesFromMap(map: Map<*, *>, key: String): ByteArray =
        map[key] as? ByteArray ?: throw ArgumentException("$key must be bytes")

    private fun optBytesFromMap(map: Map<*, *>, key: String): ByteArray? =
        if (map[key] == null) null else bytesFromMap(map, key)

    public companion object {
        /** The Dart-side MethodChannel name. */
        public const val CHANNEL: String = "com.ralteria.sirr_app/crypto"
        // Tag for the storage-failure and unexpected-error log lines in onMethodCall.
        private const val TAG = "SirrCryptoChannel"
        // Created once with the companion on the main looper, and used only by the default
        // postToMain.
        private val MAIN = Handler(Looper.getMainLooper())
        /** Holder identity for the shared content-open lock during wipe. */
        private val WIPE_OWNER = Any()

        // Checked in onMethodCall before any worker work. A new method needs both an entry here
        // and a branch in dispatch. Without the entry it is answered notImplemented; without the
        // branch it reaches dispatch's else.
        val METHODS = setOf(
            "initialize", "localIdentity", "generatePreKeyUpload",
            "processPreKeyBundle", "encrypt", "decrypt", "hasSession",
            "identityStatus", "acknowledgeIdentity", "preKeyCounts",
            "prepareRegistration", "completeRegistration",
            "deviceCredentials", "usernameHash", "signedPreKeysForUpload",
            "confirmSignedPreKeysUploaded", "wipeLocalAccount",
            "saveSenderCertificate", "storedSenderCertificate",
            "sealedEncrypt",
            "sealedReceive", "stagedMessages", "releaseStaged",
            "sealedReceiveLive", "checkPeerCertificate",
            "profileKeyForSharing", "rotateProfileKey",
            "storeContactProfileKey", "accessKeyFor", "myAccessKey",
            "forgetContactProfileKey", "encryptProfileField",
            "decryptProfileField",
            "appLockStatus", "setAppLockCode", "verifyAppLockCode",
            "setAppLockBiometric", "disableAppLock",
            "safetyNumber", "confirmSafetyNumberScan",
            "setSafetyNumberVerified",
        )

        /** Registers a [CryptoMethodHandler] on [messenger] under [channelName]. */
        public fun register(
            messenger: BinaryMessenger,
            service: SirrCryptoService,
            worker: Executor,
            channelName: String = CHANNEL,
        ) {
            // The handler built here always uses the default main-thread poster. Registering again
            // under the same channel name replaces the earlier handler on that messenger.
            MethodChannel(messenger, channelName)
                .setMethodCallHandler(CryptoMethodHandler(service, worker))
        }
    }
}
