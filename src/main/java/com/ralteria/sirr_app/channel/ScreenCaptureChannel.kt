/*
 * Registers screenshot and screen-recording callbacks on an activity and forwards each event to
 * Dart as a "screenshot" or "recording" call with no arguments. start registers each callback only
 * when the API level allows it and no callback is already held. It keeps the registered object in
 * a field so that stop can unregister that same instance. stop clears both fields, so a later
 * start registers afresh. Instances come only from register, and no event reaches Dart until start
 * is called.
 */
package com.ralteria.sirr_app.channel

import android.app.Activity
import android.os.Build
import android.view.WindowManager
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.util.function.Consumer

/**
 * Tells Dart over a method channel when a screenshot is taken (API 34+) or
 * when the screen is being recorded (API 35+). Both callbacks run on the
 * activity's main executor.
 */
internal class ScreenCaptureChannel private constructor(
    private val activity: Activity,
    private val channel: MethodChannel,
) {
    /**
     * Typed Any? and cast back in stop; null means no screenshot callback is registered.
     */
    private var screenshot: Any? = null
    private var recording: Consumer<Int>? = null

    fun start() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && screenshot == null) {
            val callback = Activity.ScreenCaptureCallback { channel.invokeMethod("screenshot", null) }
            activity.registerScreenCaptureCallback(activity.mainExecutor, callback)
            screenshot = callback
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM && recording == null) {
            val callback = Consumer<Int> { state ->
                if (state == WindowManager.SCREEN_RECORDING_STATE_VISIBLE) channel.invokeMethod("recording", null)
            }
            // The return value is the recording state at the moment of registration.
            val current = activity.windowManager.addScreenRecordingCallback(activity.mainExecutor, callback)
            recording = callback
            // Registering does not report a recording already underway.
            if (current == WindowManager.SCREEN_RECORDING_STATE_VISIBLE) {
                channel.invokeMethod("recording", null)
            }
        }
    }

    fun stop() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            (screenshot as? Activity.ScreenCaptureCallback)?.let(activity::unregisterScreenCaptureCallback)
        }
        // Cleared at every API level, so the next start can register again.
        screenshot = null

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            recording?.let(activity.windowManager::removeScreenRecordingCallback)
        }
        recording = null
    }

    companion object {
        const val NAME = "com.ralteria.sirr_app/screen_capture"

        fun register(messenger: BinaryMessenger, activity: Activity) =
            ScreenCaptureChannel(activity, MethodChannel(messenger, NAME))
    }
}
