/*
 * Checks the app-info channel: the version map comes from the manifest, and dataBytes grows by
 * exactly what is written under the app's files. SirrDataSize.bytes is also checked directly for
 * symbolic links and for roots that overlap.
 */
package com.ralteria.sirr_app.channel

import com.ralteria.sirr_app.MainActivity
import com.ralteria.sirr_app.console.Dart
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppInfoChannelTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun call(method: String) = Dart.call(Dart.engine(1), AppInfoChannel.CHANNEL, method).value

    @Test
    fun versionComesFromTheManifestAndDataBytesCountTheAppsFiles() {
        assertEquals(mapOf("name" to "1.0.0", "build" to "1", "code" to "1"), call("version"))
        val before = call("dataBytes") as Long
        // Measured against the count taken just before, so whatever the app wrote on start does
        // not matter; 1000 bytes written must add exactly 1000.
        File(activity.filesDir, "notes").writeBytes(ByteArray(1000))
        assertEquals(before + 1000, call("dataBytes"))
    }

    @Test
    fun linksAreNotFollowedAndOverlappingRootsCountOnce() {
        val root = Files.createTempDirectory("size").toFile()
        File(root, "a").writeBytes(ByteArray(300))
        Files.createSymbolicLink(File(root, "link").toPath(), File(root, "a").toPath())
        File(root, "sub").mkdir()
        File(root, "sub/b").writeBytes(ByteArray(20))
        // 300 for a plus 20 for sub/b makes 320. The link adds nothing, and sub, given again as a
        // root of its own, is counted once.
        assertEquals(320L, SirrDataSize.bytes(listOf(root, File(root, "sub"))))
    }
}
