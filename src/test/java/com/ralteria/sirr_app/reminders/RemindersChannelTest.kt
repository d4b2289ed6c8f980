/*
 * Tests the reminders channel that warns of account deletion after inactivity. A schedule call
 * puts the last active day 25 days back, with reminders at days 20 and 25 of a 30-day window. The
 * tests then check the shown notice, the armed alarm, boot handling, acknowledgement by action or
 * tap, settings that hide the wording, refused plans, clearing, and the notification permission
 * request.
 */
package com.ralteria.sirr_app.reminders

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import com.ralteria.sirr_app.MainActivity
import com.ralteria.sirr_app.channel.RemindersChannel
import com.ralteria.sirr_app.console.Dart
import io.flutter.embedding.engine.FlutterEngine
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RemindersChannelTest {
    private val app = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val engine = Dart.engine(1)
    private val notes = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    /**
     * Days are counted as whole UTC days, so today minus 25 puts the last activity 25 days ago.
     */
    private val today = InactivityReminders.utcDay(Instant.now())

    private fun call(method: String, args: Any? = null) = Dart.call(engine, RemindersChannel.CHANNEL, method, args)

    /**
     * With the defaults, the day-25 stage is due now and deletion falls 30 − 25 = 5 days later,
     * which gives the "(5 days left)." text.
     */
    private fun schedule(days: List<Int> = listOf(20, 25), deleteAfter: Int = 30) =
        call("schedule", mapOf("lastActivityDay" to today - 25, "reminderDays" to days, "deleteAfterDays" to deleteAfter))

    private fun shown(): Notification? = notes.getNotification(InactivityReminders.NOTIFICATION_ID)

    /**
     * Sends BOOT_COMPLETED to the app's own package, then idles the looper so the receiver has run
     * before the test looks.
     */
    private fun boot() {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun dueStageIsShownWithTheDeletionDateAndTheNextAlarmIsArmed() {
        assertEquals("ok null", schedule().line)
        val note = shown()!!
        assertTrue(note.extras.getString(Notification.EXTRA_TITLE)!!.startsWith("Your Sirr account will be deleted on "))
        assertTrue(note.extras.getString(Notification.EXTRA_TEXT)!!.endsWith("(5 days left)."))
        assertEquals("Account reminder", note.publicVersion.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(1, alarms.scheduledAlarms.size)
        // The state's plan records shownDay 25, the stage just displayed.
        val state = call("state").value as Map<*, *>
        assertEquals(true, state["showing"])
        assertEquals(true, state["armed"])
        assertEquals(25, (state["plan"] as Map<*, *>)["shownDay"])
    }

    @Test
    fun bootFiresAnUnacknowledgedStageAgainAndAnAckEndsIt() {
        schedule()
        // Cancelling every notice stands in for a reboot losing it; since the stage was never
        // acknowledged, boot must show it again on the quiet channel.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        boot()
        assertEquals(InactivityReminders.QUIET_CHANNEL_ID, shown()!!.channelId)
        // The first action acknowledges the stage, so the notice goes and a later boot does not
        // bring it back.
        shown()!!.actions[0].actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shown())
        boot()
        assertNull(shown())
    }

    @Test
    fun tappingTheReminderAcknowledgesAndOpensTheApp() {
        schedule()
        // The content intent is started by hand as ReminderAckActivity. It must record ackDay 25,
        // remove the notice and start the app's launch activity.
        val tap = shadowOf(shown()!!.contentIntent).savedIntent
        Robolectric.buildActivity(ReminderAckActivity::class.java, tap).create()
        assertNull(shown())
        assertEquals(25, InactivityReminders.load(app)!!.ackDay)
        assertEquals(app.packageManager.getLaunchIntentForPackage(app.packageName)!!.component, shadowOf(app).nextStartedActivity.component)
    }

    @Test
    fun genericOnlyHidesTheWordingAndLockScreenOffLeavesNoPublicVersion() {
        // genericOnly replaces the title and text with the generic wording; lockScreen false
        // leaves no public version and makes the notice secret.
        call("setSettings", mapOf("genericOnly" to true, "lockScreen" to false))
        assertEquals(mapOf("lockScreen" to false, "genericOnly" to true), call("settings").value)
        schedule()
        val note = shown()!!
        assertEquals(InactivityReminders.GENERIC_TITLE, note.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(InactivityReminders.GENERIC_TEXT, note.extras.getString(Notification.EXTRA_TEXT))
        assertNull(note.publicVersion)
        assertEquals(Notification.VISIBILITY_SECRET, note.visibility)
    }

    @Test
    fun reminderDaysOutsideTheDeletionWindowAreRefused() {
        // Both day 0 and a day equal to deleteAfterDays are refused, and a refused plan stores
        // nothing.
        assertEquals("INVALID_ARGUMENT", schedule(days = listOf(0, 25)).code)
        assertEquals("INVALID_ARGUMENT", schedule(days = listOf(20, 30)).code)
        assertNull(InactivityReminders.load(app))
    }

    @Test
    fun clearRemovesPlanAlarmAndNotification() {
        schedule()
        call("clear")
        // After clear, state reports no plan, nothing showing and nothing armed.
        assertEquals(mapOf("plan" to null, "showing" to false, "armed" to false), call("state").value)
        assertNull(shown())
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun permissionIsAskedThroughTheActivityAndAnsweredWithTheResult() {
        // waitMs 0 returns the reply while it is still pending, since the answer waits on the
        // activity's permission result.
        val reply = Dart.call(engine, RemindersChannel.CHANNEL, "requestPermission", waitMs = 0)
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // A result with a different request code leaves the reply pending; only the matching code
        // answers it, with true since the permission was granted.
        activity.onRequestPermissionsResult(asked.requestCode + 1, asked.requestedPermissions, intArrayOf(0))
        assertNull(reply.line)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0))
        Dart.runUntil(1_000) { reply.line != null }
        assertEquals("ok true", reply.line)
        // A headless engine registered without an activity answers requestPermission from the
        // current grant, which is false after the denial.
        val headless = FlutterEngine(app)
        RemindersChannel.register(headless.dartExecutor.binaryMessenger, app, activity = null)
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals("ok false", Dart.call(headless, RemindersChannel.CHANNEL, "requestPermission").line)
    }
}
