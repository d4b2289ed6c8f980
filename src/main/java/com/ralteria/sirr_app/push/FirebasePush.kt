package com.ralteria.sirr_app.push

import android.content.Context
import android.content.pm.PackageManager
import com.google.firebase.messaging.FirebaseMessaging
import com.ralteria.sirr_app.R

/** Google push through Firebase Cloud Messaging: whether it can work here, on and off, its token. */
object FirebasePush {
    /**
     * Whether the app carries a Firebase configuration: the google-services build step turns it into
     * the string resource `google_app_id`.
     */
    fun configured(): Boolean = try {
        Class.forName(R::class.java.name + "\$string").getField("google_app_id")
        true
    } catch (_: ReflectiveOperationException) {
        false
    }

    /** Whether Google Play services, which delivers Firebase messages, is on the phone. */
    fun playServices(context: Context): Boolean = try {
        context.packageManager.getApplicationInfo("com.google.android.gms", 0).enabled
    } catch (_: PackageManager.NameNotFoundException) {
        false
    }

    /** Turns Firebase on: it registers for a token, and pushes arrive at SirrMessagingService. */
    @Suppress("UNUSED_PARAMETER")
    fun start(context: Context) {
        FirebaseMessaging.getInstance().isAutoInitEnabled = true
        PushLog.marker("google push started")
    }

    /** Turns Firebase off and deletes the token at Google; [done] says whether that worked. */
    @Suppress("UNUSED_PARAMETER")
    fun stop(context: Context, done: (deleted: Boolean) -> Unit) {
        val messaging = FirebaseMessaging.getInstance()
        messaging.isAutoInitEnabled = false
        PushLog.marker("google push stopped")
        messaging.deleteToken().addOnCompleteListener { done(it.isSuccessful) }
    }

    /** This install's registration token, or null when Firebase cannot give one. */
    fun token(done: (String?) -> Unit) {
        FirebaseMessaging.getInstance().token.addOnCompleteListener {
            done(if (it.isSuccessful) it.result else null)
        }
    }
}
