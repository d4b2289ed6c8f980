package com.ralteria.sirr_app.channel

import com.ralteria.sirr_app.console.Dart
import io.flutter.embedding.engine.FlutterEngine
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppInfoChannelTest {
    @Test
    fun versionComesFromTheManifest() {
        val app = RuntimeEnvironment.getApplication()
        val engine = FlutterEngine(app)
        AppInfoChannel.register(engine.dartExecutor.binaryMessenger, app)
        val reply = Dart.call(engine, AppInfoChannel.CHANNEL, "version")
        assertEquals(mapOf("name" to "1.0.0", "build" to "1", "code" to "1"), reply.value)
    }
}
