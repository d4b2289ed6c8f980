package com.ralteria.sirr_app.reminders

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class InactivityReminderReceiver : BroadcastReceiver() {
    override fun onReceive(
        context: Context,
        intent: Intent,
    ) {
        // Boot and app update also call fire.
        when (intent.action) {
            "com.ralteria.sirr_app.reminders.FIRE",
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            -> InactivityReminders.fire(context)

            "com.ralteria.sirr_app.reminders.ACK" -> {
                val stage = intent.getIntExtra("com.ralteria.sirr_app.reminders.ACK_STAGE", 0)
                // A missing extra reads as 0, so an ACK without a positive stage is ignored.
                if (stage > 0) InactivityReminders.acknowledge(context, stage)
            }
        }
    }
}
