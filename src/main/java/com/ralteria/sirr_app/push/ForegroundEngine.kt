package com.ralteria.sirr_app.push

import com.ralteria.sirr_app.channel.PushChannel

/**
 * The open app's push channel. While the app is open its own engine fetches on a wake, so no
 * background engine is started.
 */
object ForegroundEngine {
    @Volatile
    var current: PushChannel? = null
        private set

    fun setCurrent(channel: PushChannel?) {
        current = channel
    }

    /** Tells the open app's Dart side to fetch; false when no app is open to take the wake. */
    fun wake(): Boolean {
        val channel = current ?: return false
        PushLog.marker("wake taken by the open app")
        channel.wake()
        return true
    }
}
