package com.ralteria.sirr_app.channel

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

/**
 * Scans a peer's safety-number QR code with the phone's scanner app, through the standard scan
 * intent, and answers Dart with the scanned payload as bytes (what `confirmSafetyNumberScan`
 * takes), or null when the scan is cancelled.
 */
class SafetyNumberQrChannel private constructor(
    private val activity: Activity,
) {
    /** At most one waiting answer; it is cleared before it is answered so it is answered once. */
    private var pending: MethodChannel.Result? = null

    /** Handles the scan's request code; any other code returns false. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != SCAN_REQUEST) return false
        pending?.let { result ->
            pending = null
            result.success(data?.takeIf { resultCode == Activity.RESULT_OK }?.let(::payload))
        }
        return true
    }

    companion object {
        const val CHANNEL = "com.ralteria.sirr_app/safety_number_qr"
        private const val SCAN_REQUEST = 1184
        const val SCAN = "com.google.zxing.client.android.SCAN"

        /**
         * The payload is binary, so the byte segments come first, joined in order; a scanner that
         * gives only the text gives its characters one byte each.
         */
        private fun payload(data: Intent): ByteArray? {
            val segments = generateSequence(0) { it + 1 }
                .map { data.getByteArrayExtra("SCAN_RESULT_BYTE_SEGMENTS_$it") }
                .takeWhile { it != null }
                .fold(ByteArray(0)) { all, segment -> all + segment!! }
            if (segments.isNotEmpty()) return segments
            return data.getStringExtra("SCAN_RESULT")?.toByteArray(Charsets.ISO_8859_1)
        }

        fun register(messenger: BinaryMessenger, activity: Activity): SafetyNumberQrChannel {
            val channel = SafetyNumberQrChannel(activity)
            MethodChannel(messenger, CHANNEL).setMethodCallHandler { call, result ->
                when (call.method) {
                    "scan" -> try {
                        // A second scan retires the first's answer with null.
                        channel.pending?.success(null)
                        channel.pending = result
                        activity.startActivityForResult(
                            Intent(SCAN).putExtra("SCAN_MODE", "QR_CODE_MODE"),
                            SCAN_REQUEST,
                        )
                    } catch (_: ActivityNotFoundException) {
                        channel.pending = null
                        result.error("NO_SCANNER", "no app scans QR codes", null)
                    }
                    else -> result.notImplemented()
                }
            }
            return channel
        }
    }
}
