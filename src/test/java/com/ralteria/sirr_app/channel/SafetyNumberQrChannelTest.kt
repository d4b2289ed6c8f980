package com.ralteria.sirr_app.channel

import android.app.Activity
import android.content.Intent
import com.ralteria.sirr_app.MainActivity
import com.ralteria.sirr_app.console.Dart
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SafetyNumberQrChannelTest {
    @Test
    fun scanAnswersThePayloadAsBytesAndCancelAsNull() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val payload = byteArrayOf(8, 0, -1, 42)
        for ((code, data) in listOf(
            Activity.RESULT_OK to Intent().putExtra("SCAN_RESULT_BYTE_SEGMENTS_0", payload),
            Activity.RESULT_CANCELED to null,
        )) {
            val reply = Dart.call(Dart.engine(1), SafetyNumberQrChannel.CHANNEL, "scan", null, waitMs = 0)
            val started = shadowOf(main).nextStartedActivityForResult
            assertEquals(SafetyNumberQrChannel.SCAN, started.intent.action)
            shadowOf(main).callOnActivityResult(started.requestCode, code, data)
            if (data == null) assertEquals("ok null", reply.line) else assertArrayEquals(payload, reply.value as ByteArray)
        }
    }
}
