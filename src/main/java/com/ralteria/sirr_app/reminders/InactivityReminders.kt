package com.ralteria.sirr_app.reminders

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.ralteria.sirr_app.R
import com.ralteria.sirr_app.push.LockScreen
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reminds the user to come online before an unused account is deleted. The schedule is kept on
 * the device, so reminders still arrive while the phone is offline.
 */
object InactivityReminders {
    private const val FILE = "inactivity_reminders.json"
    const val CHANNEL_ID = "account_reminders_v2"
    private const val OLD_CHANNEL_ID = "account_reminders"
    const val QUIET_CHANNEL_ID = "account_reminders_quiet_v2"
    private const val OLD_QUIET_CHANNEL_ID = "account_reminders_quiet"
    /**
     * Every stage shares this id, so a new post replaces the one showing.
     */
    const val NOTIFICATION_ID = 1180
    const val ACTION_FIRE = "com.ralteria.sirr_app.reminders.FIRE"
    const val ACTION_ACK = "com.ralteria.sirr_app.reminders.ACK"
    const val EXTRA_ACK_STAGE = "com.ralteria.sirr_app.reminders.ACK_STAGE"
    const val GENERIC_TITLE = "Sirr"
    const val GENERIC_TEXT = "New activity in Sirr"
    private val REMINDER_TIME: LocalTime = LocalTime.of(10, 0)

    // Both lock-screen preferences persist in files outside backups.
    private const val LOCK_FILE = "reminders_lock_screen"
    private const val GENERIC_FILE = "reminders_generic_only"

    /** Whether the reminder's generic "Account reminder" may appear on the locked screen. */
    fun setLockScreenAllowed(context: Context, allowed: Boolean) {
        File(context.noBackupFilesDir, LOCK_FILE).writeText(if (allowed) "1" else "0")
    }

    /**
     * A missing file means allowed. A read error means not allowed, so failure hides the
     * lock-screen entry.
     */
    fun lockScreenAllowed(context: Context): Boolean = try {
        val file = File(context.noBackupFilesDir, LOCK_FILE)
        !file.exists() || file.readText().trim() != "0"
    } catch (_: Exception) {
        false
    }

    /** Withhold the reminder's wording, leaving a bare generic alert. */
    fun setGenericOnly(context: Context, genericOnly: Boolean) {
        File(context.noBackupFilesDir, GENERIC_FILE).writeText(if (genericOnly) "1" else "0")
    }

    /**
     * A missing file means full wording. A read error falls back to the generic text.
     */
    fun genericOnly(context: Context): Boolean = try {
        val file = File(context.noBackupFilesDir, GENERIC_FILE)
        file.exists() && file.readText().trim() == "1"
    } catch (_: Exception) {
        true
    }

    /**
     * The schedule. [lastActivityEpochDay] is a UTC epoch day and [reminderDays] count days after it;
     * only when a reminder is delivered depends on which timezone the phone is in.
     */
    data class Plan(
        val lastActivityEpochDay: Long,
        val reminderDays: List<Int>,
        val deleteAfterDays: Int,
        val shownDay: Int = 0,
        /** The newest stage the user has acknowledged. */
        val ackDay: Int = 0,
    )

    private fun file(context: Context): File = File(context.noBackupFilesDir, FILE)

    /**
     * A missing or unparsable file yields null and is treated as no plan. Older files without
     * "shown" or "ack" read as 0.
     */
    fun load(context: Context): Plan? = try {
        val obj = JSONObject(file(context).readText())
        val jsonDays = obj.getJSONArray("days")
        Plan(
            lastActivityEpochDay = obj.getLong("last"),
            reminderDays = List(jsonDays.length()) { jsonDays.getInt(it) },
            deleteAfterDays = obj.getInt("deleteAfter"),
            shownDay = obj.optInt("shown", 0),
            ackDay = obj.optInt("ack", 0),
        )
    } catch (_: Exception) {
        null
    }

    fun save(context: Context, plan: Plan) {
        val obj = JSONObject()
            .put("last", plan.lastActivityEpochDay)
            .put("days", JSONArray(plan.reminderDays))
            .put("deleteAfter", plan.deleteAfterDays)
            .put("shown", plan.shownDay)
            .put("ack", plan.ackDay)
        // The whole file is rewritten each time. Nothing is merged with earlier content.
        file(context).writeText(obj.toString())
    }

    /** Store a new plan and align the alarm. */
    fun schedule(
        context: Context,
        lastDay: Long,
        reminderDays: List<Int>,
        deleteAfterDays: Int,
        now: Instant = Instant.now(),
    ) {
        // Every stage must fall strictly between day 0 and the deletion day. An empty list throws
        // IllegalArgumentException.
        require(reminderDays.isNotEmpty() &&
            reminderDays.all { it in 1 until deleteAfterDays }
        ) { "bad reminder days" }
        val ordered = reminderDays.sorted()
        val existing = load(context)
        val previous = existing?.takeIf { it.lastActivityEpochDay == lastDay }
        // When the last-activity day is unchanged the stages already shown are still valid, so
        // keep them. A moved last-activity day opens with a clean slate.
        save(
            context,
            previous?.copy(reminderDays = ordered, deleteAfterDays = deleteAfterDays)
                ?: Plan(lastDay, ordered, deleteAfterDays),
        )
        if (previous == null) {
            // The old cadence refers to days which no longer mean what they did.
            notifications(context).cancel(NOTIFICATION_ID)
        }
        fire(context, now)
    }

    /**
     * Show the due stage if it is unacknowledged and nothing is showing, then align the next alarm.
     * Returns the stage that was posted, if any.
     */
    fun fire(context: Context, now: Instant = Instant.now()): Int? {
        val plan = load(context) ?: return null
        val elapsed = (utcDay(now) - plan.lastActivityEpochDay).toInt()
        // This relies on reminderDays being sorted ascending, which schedule ensures. It picks the
        // latest stage already reached.
        val due = plan.reminderDays.lastOrNull { it <= elapsed }
        // A newer cadence can make an older stage due again. `ackDay`, not today, decides whether it
        // may fire.
        val pending = due != null && due > plan.ackDay
        var posted: Int? = null
        // If notifications are disabled, nothing is posted and shownDay is not raised, so the
        // first post after they are re-enabled is loud.
        if (pending && !isShowing(context) && notifications(context).areNotificationsEnabled()) {
            // A stage sounds only the first time. Re-posts of the same stage go to the quiet
            // channel because shownDay already covers it.
            val loud = due > plan.shownDay
            post(context, plan, elapsed, due, loud)
            if (loud) save(context, plan.copy(shownDay = due))
            posted = due
        }
        // The alarm takes whichever comes first, the next stage or tomorrow's re-check. With
        // neither, it is cancelled.
        nextAlarm(plan, now, pending, ZoneId.systemDefault())?.let { arm(context, it) }
            ?: cancelAlarm(context)
        return posted
    }

    /**
     * When the next alarm must run: the next stage's trigger, or tomorrow's while [keepWatching];
     * null if nothing is left to watch.
     */
    fun nextAlarm(plan: Plan, now: Instant, keepWatching: Boolean, zone: ZoneId): Instant? {
        val elapsed = utcDay(now) - plan.lastActivityEpochDay
        val nextStage = plan.reminderDays.firstOrNull { it > elapsed }
        return listOfNotNull(
            nextStage?.let { triggerFor(plan.lastActivityEpochDay + it, zone) },
            if (keepWatching) triggerFor(utcDay(now) + 1, zone) else null,
        ).minOrNull()
    }

    /** Acknowledge every stage up to [ackDay], take it off the screen, and re-evaluate. */
    fun acknowledge(context: Context, ackDay: Int, now: Instant = Instant.now()) {
        val plan = load(context) ?: return
        // Only ever raise the acknowledged stage, so a late, older acknowledgement does not undo a newer one.
        if (ackDay > plan.ackDay) save(context, plan.copy(ackDay = ackDay))
        notifications(context).cancel(NOTIFICATION_ID)
        fire(context, now)
    }

    fun isShowing(context: Context) = notifications(context).activeNotifications.any { it.id == NOTIFICATION_ID }

    /** Forget the plan along with its alarm and notification. */
    fun clear(context: Context) {
        cancelAlarm(context)
        notifications(context).cancel(NOTIFICATION_ID)
        // Once the file is gone, load returns null and fire does nothing.
        file(context).delete()
    }

    /** The plan's day counter: UTC epoch days. */
    fun utcDay(now: Instant): Long = now.atZone(ZoneOffset.UTC).toLocalDate().toEpochDay()

    /** When a given schedule day comes around, on this wall clock's day boundaries. */
    fun triggerFor(epochDay: Long, zone: ZoneId): Instant {
        val dayStart = LocalDate.ofEpochDay(epochDay).atStartOfDay(ZoneOffset.UTC).toInstant()
        val trigger = dayStart.atZone(zone).toLocalDate().atTime(REMINDER_TIME).atZone(zone).toInstant()
        // When local 10:00 on that date falls before the UTC midnight that opens the schedule day,
        // the reminder moves a day later, so it never fires before its day begins. In UTC-5, day D
        // starts at 19:00 on D-1 local, so the alarm is 10:00 on D local; in UTC+3 it stays 10:00
        // on D.
        return if (trigger.isBefore(dayStart)) trigger.plusSeconds(24 * 3600L) else trigger
    }

    /** The exact moment the server starts deleting. Across timezones this is what stays constant. */
    fun deletionStartsAt(plan: Plan): Instant =
        LocalDate.ofEpochDay(plan.lastActivityEpochDay + plan.deleteAfterDays)
            .atStartOfDay(ZoneOffset.UTC).toInstant()

    /**
     * The stage's wording. Once the deletion moment has passed, the text no longer predicts the
     * deletion as a future fact.
     */
    fun text(plan: Plan, idleDays: Int, zone: ZoneId = ZoneId.systemDefault()): Pair<String, String> {
        // The UTC deletion instant is shown as a local date, so in UTC-5 it reads as the day
        // before.
        val deadline = deletionStartsAt(plan).atZone(zone).toLocalDate()
            .format(DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG))
        // With deleteAfterDays 30 and idleDays 25, 5 days are left. At 30 or more the wording
        // switches to past tense.
        val daysLeft = plan.deleteAfterDays - idleDays
        return if (daysLeft <= 0) {
            "Your Sirr account may have been deleted" to
                "Sirr has not reached its server for $idleDays days. Accounts unused for " +
                "${plan.deleteAfterDays} days are deleted, and their username can be taken. " +
                "Open Sirr while online to find out."
        } else {
            "Your Sirr account will be deleted on $deadline" to
                "Sirr has not reached its server for $idleDays days. Open Sirr while online to keep " +
                "your account and username ($daysLeft ${if (daysLeft == 1) "day" else "days"} left)."
        }
    }

    private fun post(context: Context, plan: Plan, idleDays: Int, stage: Int, loud: Boolean) {
        val manager = notifications(context)
        // Create the channels here so notifying does not depend on another caller having done it.
        LockScreen.secretChannel(
            manager, CHANNEL_ID, listOf(OLD_CHANNEL_ID),
            "Account reminders",
            NotificationManager.IMPORTANCE_DEFAULT,
            "A warning before an unused account is deleted",
        )
        LockScreen.secretChannel(
            manager, QUIET_CHANNEL_ID, listOf(OLD_QUIET_CHANNEL_ID),
            "Account reminders (again, silently)",
            NotificationManager.IMPORTANCE_LOW,
            "The same warning, shown again without a sound if the phone cleared it before you saw it",
        )

        val (title, body) =
            if (genericOnly(context)) GENERIC_TITLE to GENERIC_TEXT else text(plan, idleDays)
        // FLAG_UPDATE_CURRENT replaces the extra, so the button acknowledges the stage being
        // posted now.
        val ack = PendingIntent.getBroadcast(
            context, 1,
            Intent(context, InactivityReminderReceiver::class.java).setAction(ACTION_ACK)
                .putExtra(EXTRA_ACK_STAGE, stage),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val tap = PendingIntent.getActivity(
            context, 0,
            Intent(context, ReminderAckActivity::class.java).putExtra(EXTRA_ACK_STAGE, stage),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // A stage makes a sound the first time it is shown; a re-post of the same stage comes back
        // on the quiet channel.
        val channel = if (loud) CHANNEL_ID else QUIET_CHANNEL_ID
        val public = if (lockScreenAllowed(context)) {
            @Suppress("DEPRECATION")
            ((if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(context, channel)
            else Notification.Builder(context))
                .setSmallIcon(R.drawable.ic_stat_sirr)
                .setContentTitle("Sirr")
                .setContentText("Account reminder")
                .build())
        } else {
            null
        }
        @Suppress("DEPRECATION")
        val notification = ((if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(context, channel)
        else Notification.Builder(context))
            .setSmallIcon(R.drawable.ic_stat_sirr)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(Notification.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            // Updating a notification that is still showing must not alert again.
            .setOnlyAlertOnce(true)
            .setContentIntent(tap)
            .addAction(Notification.Action.Builder(null, "Got it", ack).build())
            .also { LockScreen.applyVisibility(context, it, public, true) }
            .build())
        manager.notify(NOTIFICATION_ID, notification)
    }

    private fun notifications(context: Context) =
        context.getSystemService(NotificationManager::class.java)

    /**
     * The request code, action and component are fixed, so every call resolves to the same
     * PendingIntent and a new alarm replaces the old one.
     */
    private fun pendingIntent(context: Context, flags: Int) =
        PendingIntent.getBroadcast(
            context, 0,
            Intent(context, InactivityReminderReceiver::class.java).setAction(ACTION_FIRE),
            flags or PendingIntent.FLAG_IMMUTABLE,
        )

    fun arm(context: Context, at: Instant) {
        val pending = pendingIntent(context, PendingIntent.FLAG_UPDATE_CURRENT)
        context.getSystemService(AlarmManager::class.java)
            .setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at.toEpochMilli(), pending)
    }

    /**
     * FLAG_NO_CREATE returns null when no matching PendingIntent exists.
     */
    fun isArmed(context: Context) = pendingIntent(context, PendingIntent.FLAG_NO_CREATE) != null

    private fun cancelAlarm(context: Context) {
        val pending = pendingIntent(context, PendingIntent.FLAG_NO_CREATE) ?: return
        context.getSystemService(AlarmManager::class.java).cancel(pending)
        // Cancelling the PendingIntent too makes isArmed report false afterwards.
        pending.cancel()
    }
}
