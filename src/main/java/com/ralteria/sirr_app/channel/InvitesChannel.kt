package com.ralteria.sirr_app.channel

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.ByteArrayOutputStream

/**
 * Contact invites: the OS share sheet for the link, a QR PNG, and the link
 * inbox.
 *
 * Links travel as plain TEXT through the chooser, never as an EXTRA_STREAM.
 *
 * The inbox holds only `sirr://invite` links offered by the Activity and is
 * drained on request.
 */
class InvitesChannel(
    private val activity: Activity,
    private val channel: MethodChannel,
) : MethodChannel.MethodCallHandler {

    /**
     * Holds at most one link. A newer offer replaces one not yet taken, and "takeLink" clears it.
     */
    private var pendingLink: String? = null

    /** Called from the Activity whenever an invite intent arrives (cold or warm). */
    fun offer(intent: Intent?) {
        // An intent with no data, including a null intent, is ignored.
        val data = intent?.data ?: return
        if (intent.action != Intent.ACTION_VIEW) return
        if (data.scheme != "sirr" || data.host != "invite") return
        val link = data.toString()
        // Over-long links are dropped, not truncated: the limit is 256 characters.
        if (link.length > MAX_LINK) return
        pendingLink = link
        // The event carries no link. The Dart side has to call "takeLink" to read it.
        channel.invokeMethod("linkOpened", null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "takeLink" -> {
                // The link is handed out once. A second "takeLink" gets null until another offer
                // arrives.
                result.success(pendingLink)
                pendingLink = null
            }
            "share" -> share(call, result)
            "qrPng" -> qrPng(call, result)
            else -> result.notImplemented()
        }
    }

    /** The QR for [text] as a PNG. */
    private fun qrPng(call: MethodCall, result: MethodChannel.Result) {
        val text = call.argument<String>("text")
        val size = call.argument<Int>("size") ?: 512
        // A missing size defaults to 512. The upper bound caps the bitmap: at 2048 it is 2048 ×
        // 2048 × 4 bytes, or 16 MiB of ARGB_8888.
        if (text.isNullOrEmpty() || text.length > MAX_LINK || size !in 64..2048) {
            result.error("INVALID_ARGUMENT", "text and size are required", null)
            return
        }
        try {
            val matrix = QRCodeWriter().encode(
                text, BarcodeFormat.QR_CODE, size, size,
                mapOf(
                    EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
                    EncodeHintType.MARGIN to 1,
                ),
            )
            val bitmap = Bitmap.createBitmap(matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
            // The matrix is at least size × size, larger when the code does not fit; the bitmap
            // takes the matrix's size, so every module is drawn.
            for (x in 0 until matrix.width) for (y in 0 until matrix.height) {
                bitmap.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
            }
            val out = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
            // The PNG is already written to out, so the bitmap can be freed before replying.
            bitmap.recycle()
            result.success(out.toByteArray())
        } catch (e: Exception) {
            result.error("INTERNAL", "could not draw the code: ${e.javaClass.simpleName}", null)
        }
    }

    private fun share(call: MethodCall, result: MethodChannel.Result) {
        val text = call.argument<String>("text")
        // The share limit is 2,000 characters, separate from MAX_LINK, because shared text is not
        // only a link.
        if (text.isNullOrEmpty() || text.length > 2_000) {
            // Refuse rather than truncate.
            result.error("INVALID_ARGUMENT", "text is required", null)
            return
        }
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
        }
        activity.startActivity(Intent.createChooser(send, null))
        // Success means the chooser was started, not that the user shared anything.
        result.success(null)
    }

    companion object {
        const val CHANNEL = "com.ralteria.sirr_app/invites"
        private const val MAX_LINK = 256

        fun register(messenger: BinaryMessenger, activity: Activity): InvitesChannel {
            val channel = MethodChannel(messenger, CHANNEL)
            return InvitesChannel(activity, channel).also { channel.setMethodCallHandler(it) }
        }
    }
}
