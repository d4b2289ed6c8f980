package com.ralteria.sirr_app.push

import android.content.Context
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * The Google-push receiver. Every message is logged under [PushLog]'s tag; a wake
 * push (`data: {"w":"1"}`) starts a background fetch while Google push is the
 * effective mode. Any other payload is not treated as a wake.
 */
class SirrMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        // Only the data key names are logged, never their values.
        PushLog.marker(
            "received data keys=${message.data.keys.sorted().joinToString(",")} " +
                "notification=${if (message.notification != null) "yes" else "no"}",
        )
        val context: Context = this
        // Exact map equality: an extra key or any value other than "1" is not a wake, even in
        // Google mode.
        if (PushPrefs.effective(context) == PushMode.GOOGLE && message.data == mapOf("w" to "1")) {
            PushLog.marker("wake received")
            BackgroundFetch.wake(context)
        }
    }

    override fun onNewToken(token: String) {
        // A fresh token: run a background fetch while Google push is in force.
        val context: Context = this
        // In other modes a token refresh triggers nothing.
        if (PushPrefs.effective(context) == PushMode.GOOGLE) BackgroundFetch.wake(context)
    }
}
