/*
 * Reports to Dart, one boolean per string, whether the device's default fonts can draw each emoji.
 * It also returns the build fingerprint joined to the SDK level with a bar. Glyph checks run on
 * one shared worker thread, and replies are posted back to the main looper.
 */
package com.ralteria.sirr_app.channel

import android.graphics.Paint
import android.os.Build
import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.Executors

/**
 * Which emoji the font on the phone actually draws.
 */
object EmojiGlyphChannel {
    const val CHANNEL = "com.ralteria.sirr_app/emoji_glyphs"


    /**
     * Answered off the UI thread.
     */
    fun register(messenger: BinaryMessenger) {
        MethodChannel(messenger, CHANNEL).setMethodCallHandler { call, result ->
            when (call.method) {
                "drawable" -> {
                    val emoji = call.argument<List<String>>("emoji")
                    if (emoji == null) {
                        result.error("BAD_ARGS", "no emoji list", null)
                        return@setMethodCallHandler
                    }
                    // The single-thread worker runs requests one at a time, in the order they
                    // arrive.
                    worker.execute {
                        val drawn = drawable(emoji)
                        Handler(Looper.getMainLooper()).post { result.success(drawn) }
                    }
                }
                // Build fingerprint and SDK level.
                "build" -> result.success("${Build.FINGERPRINT}|${Build.VERSION.SDK_INT}")
                else -> result.notImplemented()
            }
        }
    }

    private val worker = Executors.newSingleThreadExecutor()

    /**
     * Order follows the input.
     */
    fun drawable(emoji: List<String>): List<Boolean> {
        val paint = Paint()
        // An empty string is false without asking Paint; for example, ["", x] gives [false,
        // hasGlyph(x)].
        return emoji.map { it.isNotEmpty() && paint.hasGlyph(it) }
    }
}
