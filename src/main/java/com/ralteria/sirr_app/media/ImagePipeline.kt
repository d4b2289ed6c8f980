/*
 * Turns an image the user is about to send into a JPEG no larger than its kind allows, and checks
 * every image that arrives before it is shown. Both decode the bytes in full, so anything that is
 * not a whole image is refused, and both re-encode the pixels alone: no metadata (location, camera,
 * comments, thumbnails) and nothing appended to the file survives.
 */
package com.ralteria.sirr_app.media

import android.graphics.Bitmap
import android.graphics.ColorSpace
import android.graphics.ImageDecoder
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import kotlin.math.roundToInt

object ImagePipeline {
    /** Largest image, in bytes, that is decoded at all. */
    const val MAX_BYTES = 32 * 1024 * 1024

    /** Longest side of a picked image that prepare decodes; a 200-megapixel photo is 16,320 wide. */
    const val MAX_EDGE = 16_384

    /** JPEG quality of every image prepare makes and accept re-encodes. */
    const val QUALITY = 85

    /** width and height are those of [bytes]. */
    class Image(val bytes: ByteArray, val width: Int, val height: Int)

    /** An image the user is about to send: upright, its longer side shrunk to the kind's edge
     *  (never enlarged), as a JPEG. */
    fun prepare(bytes: ByteArray, kind: ImageKind): Image {
        val (bitmap, _) = decode(bytes, MAX_EDGE, kind.maxEdge)
        return encode(bitmap, Bitmap.CompressFormat.JPEG)
    }

    /** An image that arrived: refused when it is larger than a sender's prepare makes for the
     *  kind, else re-encoded at its own size, a PNG as a PNG and anything else as a JPEG. */
    fun accept(bytes: ByteArray, kind: ImageKind): Image {
        val (bitmap, mime) = decode(bytes, kind.maxEdge, kind.maxEdge)
        return encode(bitmap, if (mime == "image/png") Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG)
    }

    /**
     * Decodes [bytes] whole, refusing an image whose longer side is over [maxEdge] from its header
     * alone, and scaling it while decoding so its longer side is at most [fitEdge]. Returns the
     * bitmap and the type the header named.
     */
    private fun decode(bytes: ByteArray, maxEdge: Int, fitEdge: Int): Pair<Bitmap, String> {
        if (bytes.size > MAX_BYTES) throw ImageRejected("that image is too large")
        var mime = ""
        val bitmap = try {
            ImageDecoder.decodeBitmap(ImageDecoder.createSource(ByteBuffer.wrap(bytes))) { decoder, info, _ ->
                // The size is the upright one: the decoder applies the EXIF orientation itself.
                val w = info.size.width
                val h = info.size.height
                if (w <= 0 || h <= 0 || maxOf(w, h) > maxEdge) throw ImageRejected("unexpected image dimensions")
                mime = info.mimeType
                // A software bitmap can be compressed; in sRGB the only profile written is sRGB's own.
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                decoder.setTargetColorSpace(ColorSpace.get(ColorSpace.Named.SRGB))
                val factor = fitEdge.toFloat() / maxOf(w, h)
                if (factor < 1f) {
                    decoder.setTargetSize(maxOf(1, (w * factor).roundToInt()), maxOf(1, (h * factor).roundToInt()))
                }
            }
        } catch (e: ImageDecoder.DecodeException) {
            // With no partial-image listener the decoder throws for a cut-off file instead of
            // filling in the rest.
            throw ImageRejected(
                if (e.error == ImageDecoder.DecodeException.SOURCE_INCOMPLETE) "that image is incomplete"
                else "that is not an image",
            )
        }
        return Pair(bitmap, mime)
    }

    private fun encode(bitmap: Bitmap, format: Bitmap.CompressFormat): Image {
        val out = ByteArrayOutputStream()
        if (!bitmap.compress(format, QUALITY, out)) throw ImageRejected("that image could not be encoded")
        return Image(out.toByteArray(), bitmap.width, bitmap.height)
    }
}
