/*
 * Tests the voice channel as the Dart side would call it, through engine 1 of a launched
 * MainActivity, and also tests VoiceAudio.check directly. Replies are read as text lines such as
 * "ok true" or "error CODE message", as error codes, or as decoded values. ADTS clips are built in
 * memory from a generated header, so no audio files are needed.
 */
package com.ralteria.sirr_app.channel

import android.Manifest
import com.ralteria.sirr_app.MainActivity
import com.ralteria.sirr_app.console.Dart
import com.ralteria.sirr_app.media.VoiceAudio
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VoiceChannelTest {
    /**
     * JUnit makes a new instance for each test, so each test gets a freshly set-up activity, and
     * with it the launcher's engine that Dart.engine(1) returns.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Every call goes to engine 1. The default wait of 10 seconds bounds how long Dart.call waits
     * for a reply.
     */
    private fun call(method: String, args: Map<String, Any>? = null, waitMs: Long = 10_000) =
        Dart.call(Dart.engine(1), VoiceChannel.NAME, method, args, waitMs)

    /** One ADTS frame header, no CRC, AAC LC; [blocks] raw data blocks of 1024 samples each. */
    private fun frame(rateIndex: Int = 4, channels: Int = 1, length: Int = 10, blocks: Int = 1) = byteArrayOf(
        0xFF.toByte(), 0xF1.toByte(), (0x40 or (rateIndex shl 2) or (channels shr 2)).toByte(),
        ((channels and 3) shl 6 or (length shr 11)).toByte(), (length shr 3).toByte(),
        ((length and 7) shl 5 or 0x1F).toByte(), (0xFC or (blocks - 1)).toByte(),
    ) + ByteArray(length - 7)

    /**
     * Repeats one frame back to back, so clip(43) is 43 identical frames. A frame of another shape
     * can be passed as one.
     */
    private fun clip(frames: Int, one: ByteArray = frame()) = ByteArray(frames * one.size) { one[it % one.size] }

    @Test
    fun micIsAskedForAndTheHostsRecorderGivesNoClip() {
        assertEquals("ok false", call("hasMic").line)
        assertEquals("NO_PERMISSION", call("start").code)
        // With waitMs 0 the call returns at once with its reply still pending. The permission
        // result dispatched below fills that reply, and runUntil then waits up to a second for its
        // line.
        val asked = call("requestMic", waitMs = 0)
        val request = shadowOf(activity).lastRequestedPermission
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The result 0 is PERMISSION_GRANTED, which matches the grant just made to the
        // application.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0))
        Dart.runUntil(1_000) { asked.line != null }
        assertEquals(listOf("ok true", "ok true"), listOf(asked.line, call("hasMic").line))
        assertEquals("ok null", call("start").line)
        // recordingMs is 0 because no clock time passes between start and this call.
        assertEquals(0, (call("state").value as Map<*, *>)["recordingMs"])
        assertEquals("ok null", call("stop").line)
    }

    @Test
    fun clipsAreMeasuredCheckedAndPlayed() {
        // 43 one-block frames measure 998, and the same clip is then played as m1.
        assertEquals(998, call("check", mapOf("bytes" to clip(43))).value)
        assertEquals("error VOICE_REJECTED not an AAC frame", call("check", mapOf("bytes" to ByteArray(10))).line)
        assertEquals("ok null", call("play", mapOf("id" to "m1", "bytes" to clip(43))).line)
        assertEquals(mapOf("id" to "m1", "playing" to true, "positionMs" to 0, "recordingMs" to null), call("state").value)
        // The rejected play of m2 leaves m1 as the current clip, as the next assertion shows.
        assertEquals("VOICE_REJECTED", call("play", mapOf("id" to "m2", "bytes" to ByteArray(3))).code)
        assertEquals("m1", (call("state").value as Map<*, *>)["id"])
        call("stopPlayback")
        assertEquals(mapOf("id" to null, "playing" to false, "positionMs" to 0, "recordingMs" to null), call("state").value)
    }

    @Test
    fun checkMeasuresBlocksAndRejectsWhatIsNotOneAdtsStream() {
        // One frame of two blocks measures 46.
        assertEquals(46, VoiceAudio.check(frame(blocks = 2)))
        // Each byte array is paired with the exact rejection message it must produce.
        for ((bytes, why) in listOf(
            ByteArray(0) to "empty voice message",
            frame().copyOf(6) to "truncated frame",
            frame(length = 11).copyOf(10) to "bad frame length",
            frame(length = 9).also { it[1] = 0xF0.toByte() } to "bad frame length",
            frame(rateIndex = 13) to "bad sample rate",
            frame() + frame(channels = 2) to "mixed formats",
            ByteArray(VoiceAudio.MAX_BYTES + 1) to "voice message too large",
            clip(3300, frame(length = 8, blocks = 4)) to "voice message too long",
        )) {
            // assertThrows both requires a Rejected and returns it, so its message can be
            // compared.
            assertEquals(why, assertThrows(VoiceAudio.Rejected::class.java) { VoiceAudio.check(bytes) }.message)
        }
    }
}
