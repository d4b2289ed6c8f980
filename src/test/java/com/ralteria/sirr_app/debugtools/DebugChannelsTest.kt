/*
 * Checks what the debug channel reports to Dart about the last video compression and the last
 * camera stop. The video report comes from a real compressFile call on the open app's engine. The
 * camera report comes from CameraActivity's static fields, which the test sets directly.
 */
package com.ralteria.sirr_app.debugtools

import android.media.MediaMetadataRetriever
import com.ralteria.sirr_app.MainActivity
import com.ralteria.sirr_app.channel.VideoChannel
import com.ralteria.sirr_app.console.Dart
import com.ralteria.sirr_app.ui.CameraActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DebugChannelsTest {
    private val main = Robolectric.buildActivity(MainActivity::class.java).setup()

    /** Closed as the app is, so no later test finds this engine's channels as the open app's. */
    @After
    fun close() { main.pause().stop().destroy() }

    @Test
    fun answersTheLastPassLogAndCameraStop() {
        val engine = Dart.engine(1)
        // A ten-second clip by its metadata: the first pass starts, and stops where the codecs are.
        val clip = File(RuntimeEnvironment.getApplication().cacheDir, "clip.mp4").apply { writeBytes(ByteArray(64)) }
        ShadowMediaMetadataRetriever.addMetadata(
            DataSource.toDataSource(clip.absolutePath), MediaMetadataRetriever.METADATA_KEY_DURATION, "10000",
        )
        // The clip is 64 zero bytes, so the codecs fail and compressFile answers VIDEO_REJECTED.
        // waitMs is raised so that Dart.call keeps running the main looper until that answer
        // comes.
        assertEquals("VIDEO_REJECTED", Dart.call(engine, VideoChannel.NAME, "compressFile", mapOf("path" to clip.path), waitMs = 60_000).code)
        CameraActivity.lastStop = "limit"
        CameraActivity.lastRecordedMs = 119_500
        assertEquals(mapOf("passes" to 1, "log" to emptyList<Any>()), Dart.call(engine, DebugChannels.CHANNEL, "videoPasses").value)
        // recordedMs comes back as a Long, unlike passes above, which is an Int, so each expected
        // value must use the matching type.
        assertEquals(mapOf("stop" to "limit", "recordedMs" to 119_500L), Dart.call(engine, DebugChannels.CHANNEL, "cameraStop").value)
    }
}
