/*
 * Handles a tap on the reminder notification: it acknowledges the stage the notification carries,
 * then opens the app's launch screen and finishes.
 */
package com.ralteria.sirr_app.reminders

import android.app.Activity
import android.os.Bundle

class ReminderAckActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ackDay = intent.getIntExtra(InactivityReminders.EXTRA_ACK_STAGE, 0)
        // A missing extra reads as 0, which no scheduled stage can be because stages start at 1,
        // so nothing is acknowledged.
        if (ackDay > 0) InactivityReminders.acknowledge(applicationContext, ackDay)
        // Then open the app itself.
        packageManager.getLaunchIntentForPackage(packageName)?.let { startActivity(it) }
        finish()
    }
}
