/*
 * Lets the Dart side read two diagnostic snapshots over a Flutter method channel: the video
 * pipeline's pass count and per-pass log, and the camera's last stop reason and recorded length.
 * register installs the handler, and every call reads the current static values of VideoPipeline
 * and CameraActivity at that moment. pass turns each PassRecord into a map of plain values the
 * method codec can carry.
 */
package com.ralteria.sirr_app.debugtools

import android.content.Context
import com.ralteria.sirr_app.media.VideoPipeline
import com.ralteria.sirr_app.ui.CameraActivity
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

/**
 * Hands Dart the diagnostics the app records and nothing else: how the last video compression
 * went, pass by pass, and why the camera's last recording stopped.
 */
object DebugChannels {
    const val CHANNEL = "com.ralteria.sirr_app/debug"

    @Suppress("UNUSED_PARAMETER")
    fun register(messenger: BinaryMessenger, context: Context) {
        // Any method name other than these two gets notImplemented, which Dart sees as a
        // missing-plugin error.
        MethodChannel(messenger, CHANNEL).setMethodCallHandler { call, result ->
            when (call.method) {
                "videoPasses" -> result.success(
                    mapOf(
                        "passes" to VideoPipeline.lastPasses,
                        "log" to VideoPipeline.lastPassLog.map(::pass),
                    ),
                )
                "cameraStop" -> result.success(
                    mapOf(
                        "stop" to CameraActivity.lastStop,
                        "recordedMs" to CameraActivity.lastRecordedMs,
                    ),
                )
                else -> result.notImplemented()
            }
        }
    }

    private fun pass(record: VideoPipeline.PassRecord) = mapOf(
        "pass" to record.pass,
        "askedVideoBits" to record.askedVideoBits,
        "audioBits" to record.audioBits,
        "shortSide" to record.shortSide,
        "sizeBytes" to record.sizeBytes,
        "width" to record.width,
        "height" to record.height,
        "millis" to record.millis,
        "encoder" to record.encoder?.let {
            // The whole entry is null when the record has no encoder, so Dart must expect a null.
            mapOf(
                "codec" to it.codec,
                "configuredBits" to it.configuredBits,
                "width" to it.width,
                "height" to it.height,
                "frameRate" to it.frameRate.toDouble(),
                "codecs" to it.codecs,
                "conversion" to it.conversion,
                "madeBits" to it.madeBits,
            )
        },
    )
}
