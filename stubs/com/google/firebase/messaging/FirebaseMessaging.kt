// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (Google's push service is not reached
// here): auto-init, and a registration token made on this device, of FCM's shape, kept until it is
// deleted.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import java.security.SecureRandom
import java.util.Base64

class FirebaseMessaging private constructor() {
    @Volatile var isAutoInitEnabled = false

    private var current: String? = null

    val token: Task<String>
        @Synchronized get() = Task(current ?: issueToken())

    /**
     * Google issues a new token in place of the current one; Play services then hands it to the
     * messaging service.
     */
    @Synchronized
    fun issueToken(): String = (part(16) + ":" + part(105)).also { current = it }

    @Synchronized
    fun deleteToken(): Task<Void> {
        current = null
        return Task(null)
    }

    private fun part(bytes: Int): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also { SecureRandom().nextBytes(it) })

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
