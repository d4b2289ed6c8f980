package com.ralteria.sirr_app.channel

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.ralteria.sirr_app.crypto.PushTokenSealer
import com.ralteria.sirr_app.push.BackgroundFetch
import com.ralteria.sirr_app.push.FirebasePush
import com.ralteria.sirr_app.push.MessageNotifications
import com.ralteria.sirr_app.push.PushLog
import com.ralteria.sirr_app.push.PushMode
import com.ralteria.sirr_app.push.PushPrefs
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

/**
 * How new messages reach the app: the push mode and the sender-name setting, the push token
 * sealed for the server, message notices, and the fetch engine's ack. The open app's channel also
 * carries wakes to Dart ([wake]).
 */
class PushChannel private constructor(private val channel: MethodChannel) {
    private val main = Handler(Looper.getMainLooper())

    /** Tells this engine's Dart side to fetch now. */
    fun wake() {
        main.post { channel.invokeMethod("wake", null) }
    }

    companion object {
        const val CHANNEL = "com.ralteria.sirr_app/push"

        /** [onFetchDone] gets the headless fetch engine's result; the open app's engine has none. */
        fun register(
            messenger: BinaryMessenger,
            context: Context,
            onFetchDone: ((Boolean) -> Unit)? = null,
        ): PushChannel {
            val channel = MethodChannel(messenger, CHANNEL)
            channel.setMethodCallHandler { call, result ->
                try {
                    when (call.method) {
                        "mode" -> result.success(
                            mapOf(
                                "chosen" to PushPrefs.chosen(context)?.wire,
                                "effective" to PushPrefs.effective(context).wire,
                            ),
                        )
                        "setMode" -> {
                            setMode(context, PushMode.of(call.argument("mode")) ?: throw IllegalArgumentException())
                            result.success(null)
                        }
                        "showSender" -> result.success(PushPrefs.showSender(context))
                        "setShowSender" -> {
                            PushPrefs.setShowSender(context, call.argument<Boolean>("show") ?: throw IllegalArgumentException())
                            result.success(null)
                        }
                        "sealedToken" -> {
                            val accepted = (call.argument<List<*>>("accepted") ?: throw IllegalArgumentException())
                                .map { (it as Number).toInt() }
                            sealedToken(context, accepted, result)
                        }
                        "messageNotice" -> {
                            MessageNotifications.show(context, call.argument<String>("sender"))
                            result.success(null)
                        }
                        "fetchDone" -> {
                            onFetchDone?.invoke(call.argument<Boolean>("ok") == true)
                            result.success(null)
                        }
                        else -> result.notImplemented()
                    }
                } catch (e: IllegalArgumentException) {
                    result.error("INVALID_ARGUMENT", "push: bad arguments", null)
                } catch (e: ClassCastException) {
                    result.error("INVALID_ARGUMENT", "push: bad arguments", null)
                }
            }
            return PushChannel(channel)
        }

        /** Firebase runs only in Google mode, and only where the app carries its configuration. */
        private fun setMode(context: Context, mode: PushMode) {
            val was = PushPrefs.effective(context)
            PushPrefs.setMode(context, mode)
            BackgroundFetch.sync(context)
            if (mode == PushMode.GOOGLE && FirebasePush.configured()) {
                FirebasePush.start(context)
            } else if (was == PushMode.GOOGLE && mode != PushMode.GOOGLE) {
                FirebasePush.stop(context) { PushLog.marker("push token deleted at Google: $it") }
            }
        }

        /**
         * The token sealed to the first carried key whose version the server accepts, with that
         * version; null while Google push is not in force, as there is no token to register then.
         */
        private fun sealedToken(context: Context, accepted: List<Int>, result: MethodChannel.Result) {
            if (PushPrefs.effective(context) != PushMode.GOOGLE) return result.success(null)
            val main = Handler(Looper.getMainLooper())
            FirebasePush.token { token ->
                // Key parsing and sealing run in libsignal, off the UI thread.
                Thread {
                    try {
                        val key = PushTokenSealer.choose(PushTokenSealer.carriedKeys(), accepted)
                        val sealed = if (key != null && token != null) PushTokenSealer.seal(token, key) else null
                        main.post {
                            when {
                                key == null -> result.error("NO_ACCEPTED_KEY", "no carried key has an accepted version", null)
                                sealed == null -> result.error("NO_TOKEN", "Firebase gave no token", null)
                                else -> result.success(mapOf("version" to sealed.keyVersion, "sealed" to sealed.bytes))
                            }
                        }
                    } catch (e: Exception) {
                        main.post { result.error("INTERNAL", e.javaClass.simpleName, null) }
                    }
                }.start()
            }
        }
    }
}
