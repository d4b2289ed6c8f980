/*
 * Hosts the Flutter UI and connects it to native code. configureFlutterEngine registers the method
 * channels on the engine's messenger and keeps the ones that need activity callbacks. The
 * lifecycle, activity-result and permission-result overrides then hand events to those kept
 * channels, to BackgroundSend's visibility flag and to a RecentsPrivacy that decides when the
 * window gets FLAG_SECURE. cleanUpFlutterEngine detaches what configureFlutterEngine attached
 * before the engine goes away.
 */
package com.ralteria.sirr_app

import android.content.Intent
import android.os.Bundle

import com.ralteria.sirr_app.channel.AppInfoChannel
import com.ralteria.sirr_app.channel.AppLockBiometricChannel
import com.ralteria.sirr_app.channel.ChatSoundChannel
import com.ralteria.sirr_app.channel.CryptoMethodHandler
import com.ralteria.sirr_app.channel.EmojiGlyphChannel
import com.ralteria.sirr_app.channel.InvitesChannel
import com.ralteria.sirr_app.channel.LanguageChannel
import com.ralteria.sirr_app.channel.MediaChannel
import com.ralteria.sirr_app.channel.NetworkChannel
import com.ralteria.sirr_app.channel.PushChannel
import com.ralteria.sirr_app.channel.RemindersChannel
import com.ralteria.sirr_app.channel.SafetyNumberQrChannel
import com.ralteria.sirr_app.channel.ScreenCaptureChannel
import com.ralteria.sirr_app.channel.SendLockChannel
import com.ralteria.sirr_app.channel.SplashThemeChannel
import com.ralteria.sirr_app.channel.VideoChannel
import com.ralteria.sirr_app.channel.VoiceChannel
import com.ralteria.sirr_app.crypto.CryptoRuntime
import com.ralteria.sirr_app.debugtools.DebugChannels
import com.ralteria.sirr_app.push.ForegroundEngine
import com.ralteria.sirr_app.push.MessageNotifications
import com.ralteria.sirr_app.send.BackgroundSend
import com.ralteria.sirr_app.storage.DatabaseKeyChannel

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity(), RecentsProbe {

    /**
     * Name of the channel, set up at the end of configureFlutterEngine, through which Dart turns
     * window security and hiding in recents on or off.
     */
    private val channelName = "com.ralteria.sirr_app/secure_flag"

    /**
     * Assigned only in configureFlutterEngine; cleanUpFlutterEngine reads it without a check, and
     * reading it before assignment throws UninitializedPropertyAccessException.
     */
    private lateinit var sendLock: SendLockChannel

    /**
     * These stay null until configureFlutterEngine assigns them, so every use goes through ?. and
     * does nothing before then.
     */
    private var invites: InvitesChannel? = null
    private var screenCapture: ScreenCaptureChannel? = null
    private var safetyNumberQr: SafetyNumberQrChannel? = null
    private var voice: VoiceChannel? = null
    private var video: VideoChannel? = null
    private var reminders: RemindersChannel? = null

    /// Created lazily: the application context is only available once
    /// the activity has been attached.
    private val databaseKeyChannel by lazy { DatabaseKeyChannel(applicationContext) }

    /**
     * Built on first use and bound to this activity's window; every privacy change goes through
     * this one instance.
     */
    private val recents by lazy { RecentsPrivacy(this) }

    /**
     * Lets code that holds the activity as a RecentsProbe reach the same RecentsPrivacy instance.
     */
    override val privacy: RecentsPrivacy get() = recents

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Applies FLAG_SECURE as soon as the activity is created; it stays until Dart sends
        // setSecure with enabled false.
        recents.secure = true
        // Hands the launching intent to the invites channel, if it is registered.
        invites?.offer(intent)
    }

    override fun onStart() {
        super.onStart()
        // Restarted on every start, paired with the stop in onStop.
        screenCapture?.start()
    }

    override fun onStop() {
        screenCapture?.stop()
        super.onStop()
    }

    override fun onPause() {
        // Stays false while paused; onResume sets it back to true.
        BackgroundSend.appVisible = false
        // Marks the app as away. Below API 33 with hiding in recents on, this adds FLAG_SECURE
        // until onResume.
        recents.onPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        recents.onResume()
        // Returning to the app clears all message notifications.
        MessageNotifications.clearAll(applicationContext)
        BackgroundSend.appVisible = true
        // The app is open again, so the unsent-message notification goes.
        BackgroundSend.cancelUnsentNote(applicationContext)
    }

    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        // Cleared first, so the push side no longer uses this engine's channel while it is torn
        // down.
        ForegroundEngine.setCurrent(null)
        databaseKeyChannel.detach()
        sendLock.detach()
        video?.detach()
        BackgroundSend.detachOpenApp()
        super.cleanUpFlutterEngine(flutterEngine)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // An intent arriving while the activity is already running.
        invites?.offer(intent)
    }

    /// Scan and video results arrive through `startActivityForResult`.
    @Deprecated("startActivityForResult is how a plugin-less channel gets a scan result")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Each channel returns true only for a request code it owns. The first match stops the
        // chain, and unclaimed codes go to the framework.
        if (safetyNumberQr?.onActivityResult(requestCode, resultCode, data) == true) return
        if (video?.onActivityResult(requestCode, resultCode) == true) return
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        // Same rule for permission results: reminders are checked first, then voice, then the
        // framework default.
        if (reminders?.onRequestPermissionsResult(requestCode) == true) return
        if (voice?.onRequestPermissionsResult(requestCode) == true) return
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        // First use of the lazy property, so the channel is built here, where applicationContext
        // is available.
        databaseKeyChannel.register(messenger)
        CryptoMethodHandler.register(
            messenger,
            CryptoRuntime.service(applicationContext),
            CryptoRuntime.worker,
        )
        NetworkChannel.register(messenger, applicationContext)
        safetyNumberQr = SafetyNumberQrChannel.register(messenger, this)
        // Started at once and also on each onStart.
        screenCapture = ScreenCaptureChannel.register(messenger, this).also { it.start() }
        MediaChannel.register(messenger, applicationContext)
        voice = VoiceChannel.register(messenger, applicationContext, this)
        video = VideoChannel.register(messenger, this)
        ChatSoundChannel.register(messenger, applicationContext)
        EmojiGlyphChannel.register(messenger)
        AppLockBiometricChannel.register(messenger, this)
        reminders = RemindersChannel.register(messenger, applicationContext, this)
        // The push channel of this engine becomes the current foreground one.
        ForegroundEngine.setCurrent(PushChannel.register(messenger, applicationContext))
        invites = InvitesChannel.register(messenger, this)
        AppInfoChannel.register(messenger, applicationContext)
        sendLock = SendLockChannel.register(messenger)
        BackgroundSend.register(messenger, applicationContext)
        LanguageChannel.register(messenger, applicationContext)
        SplashThemeChannel.register(messenger, this)
        DebugChannels.register(messenger, applicationContext)

        MethodChannel(messenger, channelName)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "setSecure" -> {
                        // A missing argument counts as true, so a call without "enabled" keeps the
                        // window secure.
                        val secure = call.argument<Boolean>("enabled") ?: true
                        // Window flags are changed on the UI thread. The reply is sent only after
                        // the change, so Dart's awaited call finishes once the flag is applied.
                        runOnUiThread {
                            recents.secure = secure
                            result.success(null)
                        }
                    }
                    "setHideInRecents" -> {
                        // Unlike setSecure, a missing argument counts as false, which leaves the
                        // app shown in recents.
                        val hidden = call.argument<Boolean>("hidden") == true
                        runOnUiThread {
                            recents.hiddenInRecents = hidden
                            result.success(null)
                        }
                    }
                    else -> result.notImplemented()
                }
            }
    }
}
