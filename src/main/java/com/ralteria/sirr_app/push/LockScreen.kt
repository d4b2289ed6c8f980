package com.ralteria.sirr_app.push

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

/**
 * What Sirr's notifications show on a locked screen: never their own content, only the public
 * version a caller gives, or nothing.
 */
object LockScreen {
    /**
     * Creates channel [id] and deletes the channels it replaces ([legacy]): a channel's settings are
     * fixed once it exists, so a changed channel comes under a new id. Its lock-screen visibility is
     * private, so a locked screen shows at most a notification's public version. [hidePopup] keeps
     * the channel at low importance at most, so it never peeks or sounds.
     */
    fun secretChannel(
        manager: NotificationManager,
        id: String,
        legacy: List<String>,
        name: String,
        importance: Int,
        description: String,
        hidePopup: Boolean = false,
    ) {
        // Notification channels exist from API 26 (O) on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        legacy.forEach { manager.deleteNotificationChannel(it) }
        val level = if (hidePopup) minOf(importance, NotificationManager.IMPORTANCE_LOW) else importance
        manager.createNotificationChannel(
            NotificationChannel(id, name, level).also {
                it.description = description
                it.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            },
        )
    }

    /**
     * Keeps [builder]'s content off a locked screen: [public] shows there in its place. Without a
     * public version the locked screen shows nothing of it when [secretWithoutPublic], else
     * Android's redacted stub (the app's name only).
     */
    @Suppress("UNUSED_PARAMETER")
    fun applyVisibility(
        context: Context,
        builder: Notification.Builder,
        public: Notification?,
        secretWithoutPublic: Boolean = false,
    ) {
        if (public != null) {
            builder.setVisibility(Notification.VISIBILITY_PRIVATE).setPublicVersion(public)
        } else {
            builder.setVisibility(
                if (secretWithoutPublic) Notification.VISIBILITY_SECRET else Notification.VISIBILITY_PRIVATE,
            )
        }
    }
}
