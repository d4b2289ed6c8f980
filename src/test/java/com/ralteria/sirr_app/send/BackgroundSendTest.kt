/*
 * Drives the app's background-send channel as Dart would, through the console's Dart object:
 * engine 1 belongs to the activity, and each headless engine a job or the prepare service starts
 * takes the next number, so 2, 3 and so on. Each test calls "start" or "prepare", plays the host's
 * part with runJob or by building the service, and then checks answers, job state and
 * notifications. SendLock is shared between tests, so it is reopened after each one.
 */
package com.ralteria.sirr_app.send

import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.os.Bundle
import android.os.Looper
import com.ralteria.sirr_app.MainActivity
import com.ralteria.sirr_app.channel.SendLock
import com.ralteria.sirr_app.channel.SendLockChannel
import com.ralteria.sirr_app.console.Dart
import com.ralteria.sirr_app.console.JobNotices
import com.ralteria.sirr_app.send.BackgroundSend.Notice
import com.ralteria.sirr_app.send.PrepareService.Next
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/**
 * JobNotices makes the job's setNotification post a real notification, so title() can read the
 * notices the job shows.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [JobNotices::class])
class BackgroundSendTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Setting the activity up here, before any test step, makes its engine number 1.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val notes = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val scheduler = app.getSystemService(JobScheduler::class.java)

    /**
     * Dart.call keeps running the main looper until the call is answered or waitMs pass, so any
     * answer posted from the looper is already in the Reply.
     */
    private fun send(engine: Int, method: String, args: Any? = null, waitMs: Long = 10_000) =
        Dart.call(Dart.engine(engine), BackgroundSend.CHANNEL, method, args, waitMs)

    /**
     * Gives null once the notification with this id is gone or was never posted.
     */
    private fun title(id: Int) = notes.getNotification(id)?.extras?.getString(Notification.EXTRA_TITLE)

    /**
     * Dart.entrypoint records these lines when the app starts an engine's Dart entrypoint.
     */
    private fun entered(engine: Int, function: String) =
        "entrypoint @$engine package:sirr_app/core/messaging/background_send.dart $function" in Dart.heard

    /** The host running the scheduled user-initiated job, as JobScheduler does. */
    private fun runJob(): SendJobService {
        // The !! fails the test if "start" scheduled no job.
        val info = scheduler.getPendingJob(BackgroundSend.JOB_ID)!!
        assertTrue(info.isUserInitiated)
        // Cancelling the job takes it off the pending list, as a real run does; shutLock relies on
        // this when it checks that no jobs are left.
        scheduler.cancel(info.id)
        val service = Robolectric.buildService(SendJobService::class.java).create().get()
        // onStartJob must return true: the work goes on after it returns, and it ends through
        // jobFinished.
        assertTrue(service.onStartJob(JobParameters(null, null, info.id, info.extras, null, null, 0, false, false, true, null, null, null)))
        return service
    }

    /**
     * A test that shuts the lock would otherwise block "start" in every later test.
     */
    @After
    fun openLock() = SendLock.open()

    @Test
    fun sendJobRunsAHeadlessEngineUntilDoneAndLeavesTheUnsentNoteUntilResume() {
        assertEquals(true, send(1, "start", mapOf("count" to 2, "bytes" to 1000)).value)
        val first = shadowOf(runJob())
        assertTrue(entered(2, "backgroundSend"))
        send(2, "notice", mapOf("title" to "Sending 2", "line" to "1 of 2", "percent" to 50, "publicTitle" to "Sirr"))
        assertEquals("Sending 2", title(BackgroundSend.NOTIFY_ID))
        // With the phone online, "done" answers false; the job then ends without a reschedule and
        // removes its notice.
        assertEquals(false, send(2, "done", mapOf("offline" to false)).value)
        assertTrue(first.isJobFinished)
        assertFalse(first.isRescheduleNeeded)
        assertNull(title(BackgroundSend.NOTIFY_ID))

        send(1, "start", mapOf("count" to 1))
        val second = shadowOf(runJob())
        // A "start" sent while the job runs answers true, and engine 3's offline "done" answers
        // true as well, so the job and its engine keep running.
        assertEquals(true, send(1, "start", mapOf("count" to 3)).value)
        assertEquals(true, send(3, "done", mapOf("offline" to true)).value)
        assertFalse(second.isJobFinished || Dart.engine(3).destroyed)
        send(3, "endNote", mapOf("title" to "Not sent", "line" to "1 photo waits"))
        // Pausing the activity makes endFacts report appVisible false; only then does "done" end
        // the job for a reschedule and leave the unsent note, which resume clears.
        activity.pause()
        assertEquals(mapOf("job" to true, "appVisible" to false, "shut" to false), send(3, "endFacts").value)
        assertEquals(false, send(3, "done", mapOf("offline" to true)).value)
        assertTrue(second.isRescheduleNeeded && Dart.engine(3).destroyed)
        assertEquals("Not sent", title(BackgroundSend.NOTIFY_ID_UNSENT))
        activity.resume()
        assertNull(title(BackgroundSend.NOTIFY_ID_UNSENT))
    }

    @Test
    fun shutLockStartsNothingAndPostsNoNotice() {
        send(1, "start", mapOf("count" to 1))
        val job = shadowOf(runJob())
        Dart.call(Dart.engine(1), SendLockChannel.CHANNEL, "shut")
        // Once the lock is shut, the notice shows only its public title.
        send(2, "notice", mapOf("title" to "Late", "publicTitle" to "Sirr"))
        assertEquals("Sirr", title(BackgroundSend.NOTIFY_ID))
        send(2, "endNote", mapOf("title" to "Not sent", "line" to "later"))
        assertEquals(true, (send(2, "endFacts").value as Map<*, *>)["shut"])
        send(2, "done", mapOf("offline" to true))
        assertTrue(job.isJobFinished)
        assertFalse(job.isRescheduleNeeded)
        assertEquals(false, send(1, "start", mapOf("count" to 1)).value)
        assertEquals(false, send(1, "prepare").value)
        assertTrue(notes.activeNotifications.isEmpty())
        assertTrue(scheduler.allPendingJobs.isEmpty() && shadowOf(app).nextStartedService == null)
    }

    @Test
    fun endOthersEndsTheRunningSenderAndAnswersAfterIt() {
        send(1, "start", mapOf("count" to 1))
        val job = shadowOf(runJob())
        // Without limitMs, endOthers answers only after the running job has finished and its
        // engine is destroyed.
        assertEquals("ok null", Dart.call(Dart.engine(1), SendLockChannel.CHANNEL, "endOthers").line)
        assertTrue(job.isJobFinished && Dart.engine(2).destroyed)
        assertFalse(job.isRescheduleNeeded)

        send(1, "start", mapOf("count" to 1))
        runJob()
        // With waitMs 0 the Reply comes back still pending; idleFor moves the looper's clock
        // forward, and the answer arrives only after engine 3 sends "done".
        val waiting = Dart.call(Dart.engine(1), SendLockChannel.CHANNEL, "endOthers", mapOf("limitMs" to 60_000), waitMs = 0)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertNull(waiting.line)
        send(3, "done")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals("ok null", waiting.line)
    }

    @Test
    fun prepareHandsOverToASendUnlessAnotherPrepareWasAsked() {
        assertEquals(true, send(1, "prepare", mapOf("notice" to mapOf("title" to "Preparing", "publicTitle" to "Sirr"))).value)
        val controller = Robolectric.buildService(PrepareService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        assertTrue(entered(2, "backgroundPrepare"))
        assertEquals("Preparing", title(BackgroundSend.NOTIFY_ID_PREPARE))
        // This second "prepare", asked while the first is still running, makes the first
        // "prepared" answer true. The next one answers false, and its ids are handed on to engine
        // 1.
        assertEquals(true, send(1, "prepare").value)
        assertEquals(true, send(2, "prepared", mapOf("ids" to listOf(1))).value)
        assertEquals(false, send(2, "prepared", mapOf("ids" to listOf(2))).value)
        assertTrue("dart @1 ${BackgroundSend.CHANNEL} prepared {\"ids\":[2]}" in Dart.heard)
        assertTrue(Dart.engine(2).destroyed)
        assertTrue(entered(3, "backgroundSend"))
        assertNull(title(BackgroundSend.NOTIFY_ID_PREPARE))
        assertEquals("Sirr", title(BackgroundSend.NOTIFY_ID))
        send(3, "done")
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        assertFalse(PrepareService.active)
    }

    @Test
    fun prepareRunsAgainOnlyWhenAskedOpenAndNotTimedOut() {
        // Only asked, still open and not timed out gives PREPARE_AGAIN; each of the three cases
        // below changes one of these and gives END.
        assertEquals(Next.PREPARE_AGAIN, PrepareService.next(asked = true, shut = false, timedOut = false))
        for ((asked, shut, timedOut) in listOf(Triple(false, false, false), Triple(true, true, false), Triple(true, false, true))) {
            assertEquals(Next.END, PrepareService.next(asked, shut, timedOut))
        }
    }

    @Test
    fun noticeNeedsBothTitlesFromDartAndFallsBackFromExtras() {
        // Notice.of from a map needs both titles as strings, and percent defaults to 0. From
        // extras, a null Bundle gives FIRST, and a missing publicTitle falls back to "Sirr".
        assertNull(Notice.of(mapOf("title" to "Sending")))
        assertNull(Notice.of(mapOf("publicTitle" to "Sirr", "title" to 3)))
        assertEquals(0, Notice.of(mapOf("title" to "Sending", "publicTitle" to "Sirr"))!!.percent)
        assertEquals(Notice.FIRST, Notice.of(null as Bundle?))
        val extras = Notice.of(Bundle().apply { putString("title", "Sending"); putString("line", "1 of 2") })
        assertEquals(listOf("Sending", "1 of 2", "Sirr"), listOf(extras.title, extras.line, extras.publicTitle))
    }
}
