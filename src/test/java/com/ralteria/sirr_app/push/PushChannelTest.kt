package com.ralteria.sirr_app.push

import android.app.Notification
import android.app.NotificationManager
import com.ralteria.sirr_app.channel.PushChannel
import com.ralteria.sirr_app.console.Dart
import io.flutter.embedding.engine.FlutterEngine
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushChannelTest {
    private val app = RuntimeEnvironment.getApplication()
    private val engine = FlutterEngine(app)
    private var acked: Boolean? = null
    private val channel = PushChannel.register(engine.dartExecutor.binaryMessenger, app) { acked = it }
    private val notes = shadowOf(app.getSystemService(NotificationManager::class.java))

    private fun call(method: String, args: Any? = null) = Dart.call(engine, PushChannel.CHANNEL, method, args)

    @After
    fun noOpenApp() = ForegroundEngine.setCurrent(null)

    @Test
    fun modeIsPeriodicByDefaultAndFollowsTheChoice() {
        assertEquals(mapOf("chosen" to null, "effective" to "periodic"), call("mode").value)
        for (mode in listOf("google", "off", "periodic")) {
            assertEquals("ok null", call("setMode", mapOf("mode" to mode)).line)
            assertEquals(mapOf("chosen" to mode, "effective" to mode), call("mode").value)
        }
        assertEquals("INVALID_ARGUMENT", call("setMode", mapOf("mode" to "pager")).code)
    }

    @Test
    fun wakeReachesTheOpenAppsDartSide() {
        assertFalse(ForegroundEngine.wake())
        ForegroundEngine.setCurrent(channel)
        assertTrue(ForegroundEngine.wake())
        Dart.runUntil(1_000) { Dart.heard.isNotEmpty() }
        assertEquals(listOf("dart @1 ${PushChannel.CHANNEL} wake null"), Dart.heard)
    }

    @Test
    fun tokenIsSealedOnlyForAnAcceptedVersionWhileGooglePushIsInForce() {
        assertEquals("ok null", call("sealedToken", mapOf("accepted" to listOf(2))).line)
        call("setMode", mapOf("mode" to "google"))
        val sealed = call("sealedToken", mapOf("accepted" to listOf(9, 2))).value as Map<*, *>
        assertEquals(2, sealed["version"])
        assertTrue((sealed["sealed"] as ByteArray).size > 512)
        assertEquals("NO_ACCEPTED_KEY", call("sealedToken", mapOf("accepted" to listOf(9))).code)
    }

    @Test
    fun messageNoticeNamesTheSenderOnlyWhenAllowedAndNeverOnTheLockScreen() {
        fun notice(): Notification {
            call("messageNotice", mapOf("sender" to "Alice"))
            return notes.getNotification(MessageNotifications.NOTIFY_ID)
        }
        assertEquals("Sirr", notice().extras.getString(Notification.EXTRA_TITLE))
        call("setShowSender", mapOf("show" to true))
        assertEquals(true, call("showSender").value)
        val named = notice()
        assertEquals("Alice", named.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(Notification.VISIBILITY_PRIVATE, named.visibility)
        assertEquals("Sirr", named.publicVersion.extras.getString(Notification.EXTRA_TITLE))
        MessageNotifications.clearAll(app)
        assertNull(notes.getNotification(MessageNotifications.NOTIFY_ID))
    }

    @Test
    fun fetchEngineAcksThroughThePushChannel() {
        call("fetchDone", mapOf("ok" to true))
        assertEquals(true, acked)
    }

    @Test
    fun lockScreenShowsOnlyThePublicVersionOrNothing() {
        fun visibility(public: Notification?, secret: Boolean) =
            Notification.Builder(app, "c").also { LockScreen.applyVisibility(app, it, public, secret) }.build()
        val public = Notification.Builder(app, "c").setContentTitle("Sirr").build()
        assertEquals(Notification.VISIBILITY_PRIVATE, visibility(public, true).visibility)
        assertEquals("Sirr", visibility(public, true).publicVersion.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(Notification.VISIBILITY_SECRET, visibility(null, true).visibility)
        assertEquals(Notification.VISIBILITY_PRIVATE, visibility(null, false).visibility)
        val manager = app.getSystemService(NotificationManager::class.java)
        LockScreen.secretChannel(manager, "old", emptyList(), "Old", NotificationManager.IMPORTANCE_LOW, "")
        LockScreen.secretChannel(manager, "new", listOf("old"), "New", NotificationManager.IMPORTANCE_HIGH, "", hidePopup = true)
        assertNull(manager.getNotificationChannel("old"))
        assertEquals(NotificationManager.IMPORTANCE_LOW, manager.getNotificationChannel("new").importance)
        assertEquals(Notification.VISIBILITY_PRIVATE, manager.getNotificationChannel("new").lockscreenVisibility)
    }
}
