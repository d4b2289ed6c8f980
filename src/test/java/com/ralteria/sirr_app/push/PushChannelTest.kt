/*
 * Exercises the push channel on Robolectric: the push mode and its periodic work, Firebase token
 * and data messages handled by SirrMessagingService, the one-off fetch that starts headless engine
 * @2 once the app is closed, the sealed token, and the message and lock-screen notifications.
 * Calls go to engine @1 unless another number is given. Whatever the app sends to Dart is checked
 * as lines in Dart.heard.
 */
package com.ralteria.sirr_app.push

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.messaging.FirebaseMessagingService
import com.ralteria.sirr_app.MainActivity
import com.ralteria.sirr_app.channel.PushChannel
import com.ralteria.sirr_app.console.Dart
import java.time.Duration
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
class PushChannelTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This activity is the open app for the wake tests; tests that need the app closed destroy it
     * themselves.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val notes = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val work = WorkManager.getInstance(app)

    private fun call(method: String, args: Any? = null, engine: Int = 1) =
        Dart.call(Dart.engine(engine), PushChannel.CHANNEL, method, args)

    /**
     * Gives the state of each work item under a unique name; an empty list means nothing was ever
     * enqueued under it.
     */
    private fun works(name: String) = work.getWorkInfosForUniqueWork(name).get().map { it.state }

    /** A Firebase data message, delivered as Play services does: the keys as String extras. */
    private fun push(vararg data: Pair<String, String>) {
        // Each pair becomes a String extra on a MESSAGING_EVENT intent, and each push runs on a
        // freshly created service that is started once and then destroyed.
        val intent = Intent(FirebaseMessagingService.MESSAGING_EVENT)
        data.forEach { (k, v) -> intent.putExtra(k, v) }
        Robolectric.buildService(SirrMessagingService::class.java, intent).create().startCommand(0, 1).destroy()
    }

    @Test
    fun aNewTokenWakesTheFetchInGoogleModeOnly() {
        fun newToken() = Robolectric.buildService(SirrMessagingService::class.java,
            Intent(FirebaseMessagingService.NEW_TOKEN).putExtra("token", "t:1")).create().startCommand(0, 1).destroy()
        // The first token arrives before google mode is chosen and must not wake Dart; only the
        // second one does, so heard holds exactly one wake line.
        newToken()
        call("setMode", mapOf("mode" to "google"))
        newToken()
        // The looper runs for a full second with no stop condition, giving any posted wake time to
        // reach Dart before heard is checked.
        Dart.runUntil(1_000) { false }
        assertEquals(listOf("dart @1 ${PushChannel.CHANNEL} wake null"), Dart.heard)
    }

    @Test
    fun modeIsPeriodicByDefaultAndSetModeFollowsItWithThePeriodicWork() {
        // With no mode chosen, chosen is null, periodic is in effect, and its periodic work is
        // already enqueued.
        assertEquals(mapOf("chosen" to null, "effective" to "periodic"), call("mode").value)
        assertEquals(listOf(WorkInfo.State.ENQUEUED), works(BackgroundFetch.PERIODIC))
        assertEquals("ok null", call("setMode", mapOf("mode" to "off")).line)
        assertEquals(listOf(WorkInfo.State.CANCELLED), works(BackgroundFetch.PERIODIC))
        call("setMode", mapOf("mode" to "periodic"))
        // The cancelled entry may still be listed, so only the newest state is checked.
        assertEquals(WorkInfo.State.ENQUEUED, works(BackgroundFetch.PERIODIC).last())
        call("setMode", mapOf("mode" to "google"))
        assertEquals(mapOf("chosen" to "google", "effective" to "google"), call("mode").value)
        assertEquals("INVALID_ARGUMENT", call("setMode", mapOf("mode" to "pager")).code)
    }

    @Test
    fun googleWakeReachesTheOpenAppOrQueuesTheFetchWhenClosed() {
        call("setMode", mapOf("mode" to "google"))
        // With the app open, the wake goes to engine @1 over the channel and no NOW work is
        // queued; the two pushes must still give a single wake.
        push("w" to "1", "x" to "2")
        push("w" to "1")
        Dart.runUntil(1_000) { false }
        assertEquals(listOf("dart @1 ${PushChannel.CHANNEL} wake null"), Dart.heard)
        assertEquals(emptyList<WorkInfo.State>(), works(BackgroundFetch.NOW))
        // Once the activity is destroyed, the same push enqueues the one-off NOW fetch instead of
        // calling Dart.
        activity.pause().stop().destroy()
        push("w" to "1")
        assertEquals(listOf(WorkInfo.State.ENQUEUED), works(BackgroundFetch.NOW))
    }

    /** Closes the app, wakes the fetch, runs its work: the headless engine @2 starts on backgroundFetch. */
    private fun runFetch(): java.util.UUID {
        activity.pause().stop().destroy()
        BackgroundFetch.wake(app)
        val id = work.getWorkInfosForUniqueWork(BackgroundFetch.NOW).get().single().id
        // Once the constraints are met, the test driver starts the work, which must start engine
        // @2 at the backgroundFetch entry point, seen as its entrypoint line.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(id)
        val entry = "entrypoint @2 ${BackgroundFetch.ENTRY_LIBRARY} ${BackgroundFetch.ENTRY_FUNCTION}"
        assertTrue(Dart.runUntil(10_000) { entry in Dart.heard })
        return id
    }

    /**
     * Idles the main looper for up to ten real seconds until the work reaches a finished state,
     * and returns false if it never does.
     */
    private fun endsAs(id: java.util.UUID) = Dart.runUntil(10_000) { work.getWorkInfoById(id).get()!!.state.isFinished }

    @Test
    fun fetchWorkEndsOnTheEnginesAck() {
        val id = runFetch()
        // The ack must come from engine @2; a second ack, after the work has ended, is answered
        // notImplemented.
        assertEquals("ok null", call("fetchDone", mapOf("ok" to true), engine = 2).line)
        assertTrue(endsAs(id))
        assertEquals("notImplemented", call("fetchDone", mapOf("ok" to true), engine = 2).line)
    }

    @Test
    fun fetchWorkEndsAfterTheTimeoutWithoutAnAck() {
        val id = runFetch()
        // Looper time is advanced, not real time. The work still runs at 59 seconds and has ended
        // by 61, which bounds the timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59))
        assertEquals(WorkInfo.State.RUNNING, work.getWorkInfoById(id).get()!!.state)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(endsAs(id))
    }

    @Test
    fun tokenIsSealedOnlyForAnAcceptedVersionWhileGooglePushIsInForce() {
        // Before google mode, sealedToken succeeds with null rather than failing.
        assertEquals("ok null", call("sealedToken", mapOf("accepted" to listOf(2))).line)
        call("setMode", mapOf("mode" to "google"))
        // Of the accepted versions 9 and 2, version 2 is used, and a list holding only 9 fails
        // with NO_ACCEPTED_KEY.
        val sealed = call("sealedToken", mapOf("accepted" to listOf(9, 2))).value as Map<*, *>
        assertEquals(2, sealed["version"])
        assertTrue((sealed["sealed"] as ByteArray).size > 512)
        assertEquals("NO_ACCEPTED_KEY", call("sealedToken", mapOf("accepted" to listOf(9))).code)
    }

    @Test
    fun messageNoticeNamesTheSenderOnlyWhenAllowedNeverOnTheLockScreenAndGoesOnResume() {
        // Each call posts the message notice anew and reads it back by its fixed id.
        fun notice(): Notification {
            call("messageNotice", mapOf("sender" to "Alice"))
            return notes.getNotification(MessageNotifications.NOTIFY_ID)
        }
        assertEquals("Sirr", notice().extras.getString(Notification.EXTRA_TITLE))
        call("setShowSender", mapOf("show" to true))
        assertEquals(true, call("showSender").value)
        val named = notice()
        assertEquals("Alice", named.extras.getString(Notification.EXTRA_TITLE))
        // A notice that names the sender is private on the lock screen, where its public version
        // keeps the plain title.
        assertEquals(Notification.VISIBILITY_PRIVATE, named.visibility)
        assertEquals("Sirr", named.publicVersion.extras.getString(Notification.EXTRA_TITLE))
        // Pausing and resuming the activity must remove the notice.
        activity.pause().resume()
        assertNull(notes.getNotification(MessageNotifications.NOTIFY_ID))
    }

    @Test
    fun lockScreenShowsOnlyThePublicVersionOrNothing() {
        fun visibility(public: Notification?, secret: Boolean) =
            Notification.Builder(app, "c").also { LockScreen.applyVisibility(app, it, public, secret) }.build()
        val public = Notification.Builder(app, "c").setContentTitle("Sirr").build()
        // With a public version, the notification stays private and carries that version. Without
        // one, secret hides it entirely, while non-secret leaves it private.
        assertEquals(Notification.VISIBILITY_PRIVATE, visibility(public, true).visibility)
        assertEquals("Sirr", visibility(public, true).publicVersion.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(Notification.VISIBILITY_SECRET, visibility(null, true).visibility)
        assertEquals(Notification.VISIBILITY_PRIVATE, visibility(null, false).visibility)
        val manager = app.getSystemService(NotificationManager::class.java)
        // Creating "new" with "old" in its list deletes "old". With hidePopup set, the high
        // importance asked for comes out as low, and the channel is private on the lock screen.
        LockScreen.secretChannel(manager, "old", emptyList(), "Old", NotificationManager.IMPORTANCE_LOW, "")
        LockScreen.secretChannel(manager, "new", listOf("old"), "New", NotificationManager.IMPORTANCE_HIGH, "", hidePopup = true)
        assertNull(manager.getNotificationChannel("old"))
        assertEquals(NotificationManager.IMPORTANCE_LOW, manager.getNotificationChannel("new").importance)
        assertEquals(Notification.VISIBILITY_PRIVATE, manager.getNotificationChannel("new").lockscreenVisibility)
    }
}
