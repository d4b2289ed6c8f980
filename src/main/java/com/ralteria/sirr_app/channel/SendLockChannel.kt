/*
 * Binds one MethodChannel per engine to the shared SendLock, passing that engine's SendLockChannel
 * as the holder on every call. Through it, Dart can acquire and release the lock, shut or reopen
 * it for all engines, end background senders, or kill the process. Calling detach when an engine
 * goes away keeps that engine from leaving the lock held.
 */
package com.ralteria.sirr_app.channel

import android.os.Process
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

/**
 * Exposes [SendLock] to one engine's Dart side. Each registered channel is a
 * separate holder of the lock.
 */
internal class SendLockChannel private constructor() {

    fun detach() {
        // A forced release skips the pending-send check, so the lock is cleared if this instance
        // holds it; otherwise nothing changes.
        SendLock.release(this, true)
    }

    companion object {
        const val CHANNEL = "com.ralteria.sirr_app/send_lock"

        fun register(messenger: BinaryMessenger): SendLockChannel {
            val engineLock = SendLockChannel()
            // A missing force argument releases without force. A missing limitMs passes 0 to
            // BackgroundSenders.endAll, whose callback sends the reply. endProcess kills the
            // process without replying.
            MethodChannel(messenger, CHANNEL).setMethodCallHandler { call, result ->
                when (call.method) {
                    "acquire" -> result.success(SendLock.acquire(engineLock))
                    "release" -> result.success(
                        SendLock.release(engineLock, call.argument<Boolean>("force") == true)
                    )
                    "isShut" -> result.success(SendLock.isShut())
                    "shut" -> {
                        SendLock.shut()
                        result.success(null)
                    }
                    "open" -> {
                        SendLock.open()
                        result.success(null)
                    }
                    "endOthers" ->
                        BackgroundSenders.endAll(call.argument<Number>("limitMs")?.toLong() ?: 0L) { result.success(null) }
                    "endProcess" -> Process.killProcess(Process.myPid())
                    else -> result.notImplemented()
                }
            }
            return engineLock
        }
    }
}
