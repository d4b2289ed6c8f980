package com.ralteria.sirr_app.storage

import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.Log
import com.ralteria.sirr_app.channel.BackgroundSenders
import com.ralteria.sirr_app.channel.SendLock
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File

/**
 * Method channel that hands the content database key and the content open
 * lock to a Flutter engine.
 */
class DatabaseKeyChannel(private val context: Context) {
    /**
     * Set after the first key release from this instance. Only a successful storage reset clears
     * it.
     */
    private var contentKeyDelivered = false

    fun register(messenger: BinaryMessenger) {
        MethodChannel(messenger, CHANNEL).setMethodCallHandler { call: MethodCall, result ->
            when (call.method) {
                "keyProtection" -> {
                    try {
                        result.success(DatabaseKeyManager(context).protectionReport())
                    } catch (e: Exception) {
                        result.error("key_failed", e.javaClass.simpleName, null)
                    }
                }
                "keyLossDetails" -> {
                    result.success(KeyLossRecord.read(context))
                }
                "resetAfterKeyLoss" -> {
                    // No engine may still be using the content database when its
                    // files go.
                    SendLock.shut()
                    // The reset starts only after background senders end, waiting up to 10_000 ms.
                    // The send lock stays shut if the reset throws.
                    BackgroundSenders.endAll(10_000L) {
                        try {
                            StorageReset.resetEverything(context)
                            // After the files are gone, the new database key may be taken again.
                            contentKeyDelivered = false
                            SendLock.open()
                            result.success(null)
                        } catch (e: Exception) {
                            result.error("reset_failed", e.javaClass.simpleName, null)
                        }
                    }
                }
                "acquireOpenLock" -> {
                    // The calling engine is about to open the content database;
                    // answers once this channel holds the lock or the wait times out.
                    ContentOpenLock.process.acquire(
                        owner = this,
                        timeoutMs = ContentOpenLock.TIMEOUT_MS,
                        onGranted = { result.success(null) },
                        onTimedOut = {
                            result.error(
                                "open_lock_timeout",
                                "another engine is still opening the content database",
                                null
                            )
                        }
                    )
                }
                "releaseOpenLock" -> {
                    // The calling engine has closed the content database.
                    ContentOpenLock.process.release(this)
                    // Answered even when this channel did not hold the lock. The release is then a
                    // no-op.
                    result.success(null)
                }
                "takeContentDatabaseKey" -> {
                    handleTakeContentKey(result)
                }
                else -> result.notImplemented()
            }
        }
    }

    private fun handleTakeContentKey(result: MethodChannel.Result) {
        // Delivered once per process; debuggable builds accept a repeat so
        // that a hot restart can reopen the encrypted content database.
        if (contentKeyDelivered && !isDebuggable()) {
            result.error(
                "already_delivered",
                "The content database key has already been delivered in this process.",
                null
            )
            return
        }
        try {
            val released = DatabaseKeyManager(context)
                .keyFor(SirrDatabase.CONTENT)
            // Set only once keyFor returns, so a failed release leaves the key available for a
            // retry.
            contentKeyDelivered = true
            val isNew = released.status == KeyStatus.CREATED
            // Status only, never the key.
            Log.i(TAG, "content db key status=${released.status}")
            result.success(
                mapOf(
                    "key" to released.key,
                    "isNew" to isNew,
                    "databaseFileName" to SirrDatabase.CONTENT.databaseFileName,
                    "directory" to
                        File(context.noBackupFilesDir, "db").absolutePath
                )
            )
            // Wipe the key bytes once they have been sent.
            released.key.fill(0)
        } catch (e: DatabaseKeyUnavailableException) {
            // Recorded and reported apart from generic failures.
            KeyLossRecord.write(
                context,
                SirrDatabase.CONTENT,
                e
            )
            result.error(
                "key_unavailable",
                e.message,
                mapOf(
                    "database" to "content",
                    "reason" to e.reason.name
                )
            )
        } catch (e: Exception) {
            // Never surface key material or stored state.
            Log.e(TAG, "content db key failed: ${e.javaClass.simpleName}")
            result.error("key_failed", e.javaClass.simpleName, null)
        }
    }

    /**
     * True when the build is marked debuggable. Only then is a repeat key request allowed.
     */
    private fun isDebuggable(): Boolean =
        (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    private companion object {
        const val CHANNEL = "com.ralteria.sirr_app/db_keys"
        const val TAG = "SirrDbKeys"
    }

    /** Drops this channel's hold on, and waits for, the content open lock. */
    fun detach() {
        // Waits and holds are keyed on this instance, so every call through this channel counts as
        // one owner. Pending acquires dropped here get no answer.
        ContentOpenLock.process.detach(this)
    }
}
