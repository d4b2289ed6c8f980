/*
 * Drives the video channel from MainActivity's engine 1: play, camera, check and thumbnail. The
 * channel starts player or camera activities from the host. The tests pick up each started intent,
 * build that activity themselves, work it by label or by touch, and feed its result back to the
 * host so the pending Dart reply can be answered. Views are found by walking the decor view tree
 * and reading text or content descriptions. Each call waits up to 2 s for a reply.
 */
package com.ralteria.sirr_app.channel

import android.Manifest
import android.app.Activity
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import com.ralteria.sirr_app.MainActivity
import com.ralteria.sirr_app.console.Dart
import com.ralteria.sirr_app.ui.CameraActivity
import com.ralteria.sirr_app.ui.VideoPlayerActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VideoChannelTest {
    private val main = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val host = main.get()

    /** Closed as the app is, so no later test finds this engine's channels as the open app's. */
    @After
    fun close() { main.pause().stop().destroy() }

    private fun call(method: String, args: Any?) = Dart.call(Dart.engine(1), VideoChannel.NAME, method, args, waitMs = 2_000)

    /** Opens the activity the channel started, as the host would. */
    private fun <T : Activity> open(type: Class<T>): Pair<T, Int> {
        val started = shadowOf(host).nextStartedActivityForResult
        assertEquals(type.name, started.intent.component!!.className)
        return Robolectric.buildActivity(type, started.intent).setup().get() to started.requestCode
    }

    private fun finished(activity: Activity, requestCode: Int) {
        assertTrue(activity.isFinishing)
        // Passes the activity's result code, with no data, to the host as the system would, then
        // runs pending work so the reply to Dart goes out.
        shadowOf(host).callOnActivityResult(requestCode, shadowOf(activity).resultCode, null)
        Dart.runUntil(0) { false }
    }

    /**
     * Depth-first list of a view and every descendant, with the view itself first.
     */
    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /**
     * Only each view's own visibility is checked, so a visible child of a hidden parent still
     * counts. A TextView's text is taken before any content description.
     */
    private fun labels(activity: Activity) = views(activity.window.decorView)
        .filter { it.visibility == View.VISIBLE }
        .mapNotNull { (it as? TextView)?.text?.toString() ?: it.contentDescription?.toString() }

    private fun find(activity: Activity, label: String) =
        views(activity.window.decorView).first { (it as? TextView)?.text?.toString() == label || it.contentDescription == label }

    private fun click(activity: Activity, label: String) = assertTrue(find(activity, label).performClick())

    /** A tap at [x], level with the pause control ("Hold"): the halves beside it take the tap. */
    private fun tap(activity: Activity, x: Float) {
        val view = activity.window.decorView
        // The top of the Hold control plus 10 px, which puts the tap in its row.
        val y = IntArray(2).also { find(activity, "Hold").getLocationInWindow(it) }[1] + 10f
        val time = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        // Down and up at the same point 50 ms apart make one short tap.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
    }

    /**
     * Passed as a list, one word per control. The player fills in "{position} of {length}", giving
     * text such as "0:00 of 1:00".
     */
    private val words = listOf("X", "Go", "Hold", "{position} of {length}", "Like", "Keep", "Flag", "Tap a side")
    /**
     * Full play arguments. Only rtl varies between tests, and playErrors drops colors to make them
     * invalid.
     */
    private fun setup(rtl: Boolean = false) = mapOf(
        "bytes" to byteArrayOf(1, 2, 3), "words" to words, "colors" to listOf(4278190080L, -1, 0x66000000),
        "icons" to mapOf("close" to mapOf("path" to "M0 0 L24 0 L24 24 Z")), "rtl" to rtl, "hint" to true,
        "actions" to true, "react" to true, "reportable" to true, "title" to "Ana", "caption" to "at sea",
    )

    @Test
    fun plainPlayIsSecureAndAnswersAtOnce() {
        // With bytes alone, the player is started without asking for a result, so the call is
        // answered at once.
        assertEquals("ok null", call("play", mapOf("bytes" to byteArrayOf(1))).line)
        val started = shadowOf(host).nextStartedActivity
        val player = Robolectric.buildActivity(VideoPlayerActivity::class.java, started).setup().get()
        assertTrue(player.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        // With no words given, the pause control still carries the label Pause.
        assertTrue("Pause" in labels(player))
    }

    @Test
    fun playerShowsDartsWordsJumpsSpeedsAndHandsBackTheChoice() {
        val reply = call("play", setup())
        val (player, code) = open(VideoPlayerActivity::class.java)
        val shown = labels(player)
        for (label in listOf("X", "Hold", "0:00 of 1:00", "Like", "Flag", "Tap a side", "Ana", "at sea", "1×")) {
            assertTrue("$label in $shown", label in shown)
        }
        assertTrue("Keep" !in shown) // save was not offered
        // A tap on the right half jumps 10 s forward, and one on the left half goes back to 0:00.
        tap(player, player.window.decorView.width * 0.75f)
        Dart.runUntil(0) { false }
        assertTrue("0:10 of 1:00" in labels(player))
        tap(player, player.window.decorView.width * 0.25f)
        Dart.runUntil(0) { false }
        assertTrue("0:00 of 1:00" in labels(player))
        // Each click on the speed label moves it on: 1× to 1.5× to 2× and back to 1×.
        for (speed in listOf("1.5×", "2×", "1×")) {
            click(player, labels(player).first { it.endsWith("×") })
            assertTrue(speed in labels(player))
        }
        click(player, "Like")
        finished(player, code)
        // Liking closes the player, and Dart gets the action name "react".
        assertEquals("ok \"react\"", reply.line)
    }

    @Test
    fun rtlJumpsForwardOnTheLeftHalf() {
        call("play", setup(rtl = true))
        val (player, _) = open(VideoPlayerActivity::class.java)
        // With rtl set, a tap on the left half moves forward.
        tap(player, player.window.decorView.width * 0.25f)
        Dart.runUntil(0) { false }
        assertTrue("0:10 of 1:00" in labels(player))
    }

    @Test
    fun playErrors() {
        assertEquals("INVALID_ARGUMENT", call("play", setup() - "colors").code)
        val first = call("play", setup())
        val second = call("play", setup())
        assertEquals("ok null", first.line)
        // The second play gets no answer within the 2 s wait, while the first is answered with
        // null.
        assertEquals(null, second.line)
    }

    @Test
    fun cameraOpensAndCancelsOrIsDenied() {
        // Six labels are passed in. Only Snap, Rec, Turn and Back are checked on screen.
        val cancelled = call("camera", mapOf("labels" to listOf("Snap", "Rec", "End", "Turn", "Back", "")))
        val (camera, code) = open(CameraActivity::class.java)
        assertTrue(labels(camera).containsAll(listOf("Snap", "Rec", "Turn", "Back")))
        click(camera, "Back")
        finished(camera, code)
        assertEquals("ok null", cancelled.line)

        // With null arguments the camera still opens, and it first asks for the CAMERA permission.
        val denied = call("camera", null)
        val (refused, again) = open(CameraActivity::class.java)
        val asked = shadowOf(refused).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
        // -1 is PackageManager.PERMISSION_DENIED, so the camera finishes and the reply becomes
        // NO_PERMISSION.
        refused.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(-1))
        finished(refused, again)
        assertEquals("NO_PERMISSION", denied.code)
    }

    @Test
    fun bytesThatAreNoVideoAreRejected() {
        // Three bytes are no video, for either method.
        assertEquals("VIDEO_REJECTED", call("check", mapOf("bytes" to byteArrayOf(0, 1, 2))).code)
        assertEquals("VIDEO_REJECTED", call("thumbnail", mapOf("bytes" to byteArrayOf(0, 1, 2))).code)
    }
}
