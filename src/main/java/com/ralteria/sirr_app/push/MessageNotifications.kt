/*
 * Posts a single message notice under one fixed id, so each new message replaces the notice
 * already shown instead of adding another, and clearAll removes it by that same id. show makes
 * sure the channel exists through LockScreen, then builds a generic public version and the real
 * notice. applyVisibility attaches the public version so a locked screen shows only the fixed
 * title and text. builder chooses the channel-aware constructor on API 26 and above.
 */
package com.ralteria.sirr_app.push

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import com.ralteria.sirr_app.R

/**
 * The notice of new messages. It names the sender only when the user turned that on
 * ([PushPrefs.showSender]), and never on a locked screen.
 */
object MessageNotifications {
    private const val CHANNEL = "sirr_messages"
    /**
     * show and clearAll share this id, so changing it in one place but not the other would leave
     * notices that can never be cleared.
     */
    const val NOTIFY_ID = 4003
    private const val TITLE = "Sirr"
    private const val TEXT = "New message"

    fun show(context: Context, sender: String?) {
        val manager = context.getSystemService(NotificationManager::class.java)
        // This runs on every show, so the channel exists before the first notice is posted.
        LockScreen.secretChannel(
            manager, CHANNEL, emptyList(), "Messages",
            NotificationManager.IMPORTANCE_HIGH,
            "New messages, with the sender's name only if you allow it",
        )
        // The public version never carries the sender and shows only the fixed title and text.
        val public = builder(context)
            .setSmallIcon(R.drawable.ic_stat_sirr)
            .setContentTitle(TITLE)
            .setContentText(TEXT)
            .build()
        // The title is the sender only when the sender is non-null and showSender is on; a
        // non-null sender with the preference off gives the title Sirr.
        val builder = builder(context)
            .setSmallIcon(R.drawable.ic_stat_sirr)
            .setContentTitle(sender?.takeIf { PushPrefs.showSender(context) } ?: TITLE)
            .setContentText(TEXT)
            .setAutoCancel(true)
        // With no launch intent, the notice has no tap action.
        context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
            builder.setContentIntent(
                PendingIntent.getActivity(context, 0, it, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE),
            )
        }
        LockScreen.applyVisibility(context, builder, public)
        manager.notify(NOTIFY_ID, builder.build())
    }

    /** Takes the notice away, as when the app is opened. */
    fun clearAll(context: Context) {
        context.getSystemService(NotificationManager::class.java).cancel(NOTIFY_ID)
    }

    private fun builder(context: Context): Notification.Builder =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(context, CHANNEL)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(context)
        }
}
