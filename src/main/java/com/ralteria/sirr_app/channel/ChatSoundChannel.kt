package com.ralteria.sirr_app.channel

import android.content.Context
import android.media.AudioManager
import com.ralteria.sirr_app.R
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

/**
 * Sirr's two chat sounds, played only when the ringer is in normal mode.
 */
object ChatSoundChannel {
    const val CHANNEL = "com.ralteria.sirr_app/chat_sounds"

    /** The raw resource of a requested sound kind; any other kind has none. */
    fun rawFor(kind: String?): Int? = when (kind) {
        "receive" -> R.raw.sirr_chat_receive
        "send" -> R.raw.sirr_chat_send
        else -> null
    }

    /** The one rule: disturb nobody. Normal ringer only. */
    fun ringerAllows(mode: Int): Boolean = mode == AudioManager.RINGER_MODE_NORMAL

    fun register(messenger: BinaryMessenger, context: Context) {
        // One player per registration; it starts loading both sounds at once.
        val player = ChatSoundPlayer(context)
        // `kind` is read for every method; "state" ignores it.
        MethodChannel(messenger, CHANNEL).setMethodCallHandler { call, result ->
            val kind = call.argument<String>("kind")
            when (call.method) {
                "play" -> {
                    // Only an unknown kind is an error. Ringer and load outcomes are success
                    // strings.
                    val outcome = player.play(kind)
                    if (outcome != null) result.success(outcome)
                    else result.error("BAD_KIND", "not a sound Sirr has", null)
                }
                "state" -> result.success(player.state())
                "reload" -> {
                    // "no retry left" is a success string, not an error.
                    val outcome = player.reload(kind)
                    if (outcome != null) result.success(outcome)
                    else result.error("BAD_KIND", "not a sound Sirr has", null)
                }
                else -> result.notImplemented()
            }
        }
    }
}
