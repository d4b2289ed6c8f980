/*
 * Checks the safety-number scan. The channel starts an activity for result with the SCAN action,
 * and the Dart reply is decided by the result that MainActivity later receives. The loop runs
 * twice on the same activity: once with a success carrying a byte-segment extra, once with a
 * cancel and no data.
 */
package com.ralteria.sirr_app.channel

import android.app.Activity
import android.content.Intent
import com.ralteria.sirr_app.MainActivity
import com.ralteria.sirr_app.console.Dart
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SafetyNumberQrChannelTest {
    private val main = Robolectric.buildActivity(MainActivity::class.java).setup()

    /** Closed as the app is, so no later test finds this engine's channels as the open app's. */
    @After
    fun close() { main.pause().stop().destroy() }

    @Test
    fun scanAnswersThePayloadAsBytesAndCancelAsNull() {
        val payload = byteArrayOf(8, 0, -1, 42)
        for ((code, data) in listOf(
            Activity.RESULT_OK to Intent().putExtra("SCAN_RESULT_BYTE_SEGMENTS_0", payload),
            Activity.RESULT_CANCELED to null,
        )) {
            // waitMs = 0 returns the still-pending reply, since the answer can only come after the
            // result is fed in below.
            val reply = Dart.call(Dart.engine(1), SafetyNumberQrChannel.CHANNEL, "scan", null, waitMs = 0)
            val started = shadowOf(main.get()).nextStartedActivityForResult
            assertEquals(SafetyNumberQrChannel.SCAN, started.intent.action)
            // Delivers the result under the request code the channel chose when it started the
            // scan.
            shadowOf(main.get()).callOnActivityResult(started.requestCode, code, data)
            if (data == null) assertEquals("ok null", reply.line) else assertArrayEquals(payload, reply.value as ByteArray)
        }
    }
}
