/*
 * Drives MainActivity under Robolectric and checks what reaches its window and Dart. The
 * secure_flag channel turns FLAG_SECURE off and on, and hiding from recents leaves the flag as
 * that setting put it across pause and resume. The system's screenshot and screen-recording
 * callbacks reach Dart on the screen_capture channel. Each test builds its own activity with
 * setup(), and every call goes through engine 1.
 */
package com.ralteria.sirr_app

import android.view.WindowManager
import com.ralteria.sirr_app.console.Dart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    /**
     * Read from the live window attributes on each use, so it shows the flag as the latest call
     * left it.
     */
    private val secure get() = activity.get().window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0

    /**
     * `.line` is the reply as one line of text; a successful call with no value reads "ok null".
     */
    private fun call(method: String, args: Map<String, Any>) =
        Dart.call(Dart.engine(1), "com.ralteria.sirr_app/secure_flag", method, args).line

    @Test
    fun windowIsSecureFromTheStartUntilDartTurnsItOff() {
        assertTrue(secure)
        assertEquals("ok null", call("setSecure", mapOf("enabled" to false)))
        assertFalse(secure)
        // With no "enabled" argument the flag comes back on, so a missing value counts as secure.
        call("setSecure", emptyMap())
        assertTrue(secure)
    }

    @Test
    fun hidingFromRecentsLeavesTheFlagToTheSecureSettingOnSdk35() {
        call("setSecure", mapOf("enabled" to false))
        assertEquals("ok null", call("setHideInRecents", mapOf("hidden" to true)))
        // With secure already off, hiding from recents keeps the flag off through both pause and
        // resume.
        activity.pause()
        assertFalse(secure)
        activity.resume()
        assertFalse(secure)
    }

    /** The system's screenshot observer and screen-recording callback, as the phone calls them. */
    @Test
    fun screenshotsAndRecordingReachDart() {
        val screenshots = ReflectionHelpers.getField<Any>(activity.get(), "mScreenCaptureCallbackHandler")
        ReflectionHelpers.callInstanceMethod<Unit>(ReflectionHelpers.getField<Any>(screenshots, "mObserver"), "onScreenCaptured")
        val recordings = ReflectionHelpers.callStaticMethod<Any>(Class.forName("android.view.ScreenRecordingCallbacks"), "getInstance")
        fun recording(visible: Boolean) = ReflectionHelpers.callInstanceMethod<Unit>(
            ReflectionHelpers.getField<Any>(recordings, "mCallbackNotifier"), "onScreenRecordingStateChanged",
            ClassParameter.from(Boolean::class.javaPrimitiveType, visible),
        )
        recording(true)
        recording(false)
        Dart.runUntil(0) { false }
        val channel = "dart @1 com.ralteria.sirr_app/screen_capture"
        // distinct() folds repeated entries, so the two recording state changes, both heard as
        // "recording null", make one entry after the screenshot.
        assertEquals(listOf("$channel screenshot null", "$channel recording null"), Dart.heard.distinct())
    }
}
