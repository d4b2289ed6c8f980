/*
 * Serves Flutter's media requests: each call is queued on the worker, where handle reads its
 * arguments through bytes and kind and passes them to ImagePipeline, BlobCrypto or GallerySave.
 * Whatever handle returns becomes the success value. Whatever it throws is turned into an error
 * code. Both are sent back through the main-thread handler. The class keeps no state between calls
 * besides the worker and the handler, so each request stands alone.
 */
package com.ralteria.sirr_app.channel

import android.content.Context
import android.os.Handler
import android.os.Looper

import com.ralteria.sirr_app.crypto.BlobCrypto
import com.ralteria.sirr_app.crypto.BlobRejected
import com.ralteria.sirr_app.media.GallerySave
import com.ralteria.sirr_app.media.ImageKind
import com.ralteria.sirr_app.media.ImagePipeline
import com.ralteria.sirr_app.media.ImageRejected

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The media-pipeline seam:
 *
 *   prepareImage(bytes, kind)   -> bytes + width + height
 *   acceptImage(bytes, kind)    -> bytes + width + height
 *   sealBlob(bytes)             -> {blob, key, digest}
 *   openBlob(blob, key, digest) -> plaintext
 *   saveToGallery(bytes)        -> saved location
 *   saveChatMedia(bytes)        -> saved location
 *
 * The work runs on a worker thread. The reply is posted back on the main
 * thread.
 */
class MediaChannel(
    private val worker: ExecutorService,
    private val context: Context,
) : MethodChannel.MethodCallHandler {

    /**
     * Every reply, success or error, goes through this handler, so the Result is only ever
     * answered on the main thread and never on the worker.
     */
    private val main = Handler(Looper.getMainLooper())

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // onMethodCall returns at once; the calling thread does no work and only queues this
        // block.
        worker.execute {
            try {
                val out = handle(call)
                main.post { result.success(out) }
            } catch (e: ImageRejected) {
                main.post { result.error("IMAGE_REJECTED", e.message, null) }
            } catch (e: BlobRejected) {
                main.post { result.error("BLOB_REJECTED", e.message, null) }
            } catch (e: GallerySave.Refused) {
                main.post { result.error("GALLERY_REFUSED", e.message, null) }
            } catch (e: IllegalArgumentException) {
                main.post { result.error("INVALID_ARGUMENT", e.message, null) }
            } catch (e: Exception) {
                // Only the exception's class name is sent back, never its message.
                main.post { result.error("INTERNAL", e.javaClass.simpleName, null) }
            }
        }
    }

    /**
     * An unknown method throws instead of calling notImplemented, so Flutter sees it as
     * INVALID_ARGUMENT.
     */
    private fun handle(call: MethodCall): Any {
        return when (call.method) {
            "prepareImage" -> {
                val out = ImagePipeline.prepare(bytes(call, "bytes"), kind(call))
                mapOf("bytes" to out.bytes, "width" to out.width, "height" to out.height)
            }
            "acceptImage" -> {
                val out = ImagePipeline.accept(bytes(call, "bytes"), kind(call))
                mapOf("bytes" to out.bytes, "width" to out.width, "height" to out.height)
            }
            "sealBlob" -> {
                val sealed = BlobCrypto.seal(bytes(call, "bytes"))
                mapOf("blob" to sealed.blob, "key" to sealed.key, "digest" to sealed.digest)
            }
            "openBlob" -> {
                // The opened plaintext bytes are returned as they are, not wrapped in a map.
                BlobCrypto.open(bytes(call, "blob"), bytes(call, "key"), bytes(call, "digest"))
            }
            "saveToGallery" -> GallerySave.save(context, bytes(call, "bytes")).toString()
            "saveChatMedia" -> GallerySave.saveChatMedia(context, bytes(call, "bytes")).toString()
            else -> throw IllegalArgumentException("unknown method ${call.method}")
        }
    }

    /**
     * A missing or null argument throws IllegalArgumentException, which onMethodCall reports as
     * INVALID_ARGUMENT naming the key, for example "blob must be bytes".
     */
    private fun bytes(call: MethodCall, key: String): ByteArray =
        call.argument<ByteArray>(key) ?: throw IllegalArgumentException("$key must be bytes")

    /**
     * A null or unlisted kind, for example "banner", throws here before any image work starts.
     */
    private fun kind(call: MethodCall): ImageKind = when (call.argument<String>("kind")) {
        "story" -> ImageKind.STORY
        "avatar" -> ImageKind.AVATAR
        "chat" -> ImageKind.CHAT
        "preview" -> ImageKind.PREVIEW
        else -> throw IllegalArgumentException("kind must be story, avatar, chat or preview")
    }

    companion object {
        const val CHANNEL = "com.ralteria.sirr_app/media"

        fun register(messenger: BinaryMessenger, context: Context): MediaChannel {
            // One thread, so two requests are never worked on at once.
            val worker = Executors.newSingleThreadExecutor { r -> Thread(r, "sirr-media") }
            // Application context, so the channel holds no Activity.
            val channel = MediaChannel(worker, context.applicationContext)
            MethodChannel(messenger, CHANNEL).setMethodCallHandler(channel)
            return channel
        }
    }
}
