/*
 * Routes reminder broadcasts: the fire action, boot completion and app replacement all call
 * InactivityReminders.fire, and acknowledgements go to acknowledge.
 */
package com.ralteria.sirr_app.reminders

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class InactivityReminderReceiver : BroadcastReceiver() {
    override fun onReceive(
        context: Context,
        intent: Intent,
    ) {
        when (intent.action) {
            InactivityReminders.ACTION_FIRE,
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            -> InactivityReminders.fire(context)

            InactivityReminders.ACTION_ACK -> {
                // A missing stage extra reads as 0, which the check below skips, so only stages
                // above zero are acknowledged.
                val stage = intent.getIntExtra(InactivityReminders.EXTRA_ACK_STAGE, 0)
                if (stage > 0) InactivityReminders.acknowledge(context, stage)
            }
        }
    }
}
