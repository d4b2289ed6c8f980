/*
 * Saves a picture or a video into the phone's shared gallery through MediaStore: pictures into
 * the Pictures collection, videos into Movies. The type is read from how the bytes begin; bytes of
 * no type listed in typeOf are refused, and so is anything the store will not take.
 */
package com.ralteria.sirr_app.media

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

object GallerySave {
    /** The message is a short phrase saying why nothing was saved. */
    class Refused(message: String) : Exception(message)

    /** Saves [bytes] and returns their content location. */
    fun save(context: Context, bytes: ByteArray): Uri {
        val (mime, extension) = typeOf(bytes) ?: throw Refused("that is not a picture or video")
        val video = mime.startsWith("video/")
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, "sirr-${System.currentTimeMillis()}.$extension")
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.MediaColumns.RELATIVE_PATH,
                    if (video) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES)
                // Hidden from other apps until every byte is written.
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
        }
        val resolver = context.contentResolver
        val collection = if (video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val item = try {
            resolver.insert(collection, values)
        } catch (e: Exception) {
            null
        } ?: throw Refused("the gallery did not take it")
        try {
            resolver.openOutputStream(item)?.use { it.write(bytes) } ?: throw Refused("the gallery did not take it")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                resolver.update(item, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
            }
        } catch (e: Exception) {
            // No half-written entry is left in the gallery.
            resolver.delete(item, null, null)
            throw e as? Refused ?: Refused("the gallery did not take it")
        }
        return item
    }

    /** A chat's picture or video goes to the gallery the same way as any other. */
    fun saveChatMedia(context: Context, bytes: ByteArray): Uri = save(context, bytes)

    /** The type and file extension of [bytes]: the pictures and videos this app makes and shows. */
    private fun typeOf(bytes: ByteArray): Pair<String, String>? {
        val head = String(bytes, 0, minOf(bytes.size, 8), Charsets.ISO_8859_1)
        return when {
            head.startsWith("\u00FF\u00D8\u00FF") -> Pair("image/jpeg", "jpg")
            head.startsWith("\u0089PNG\r\n\u001A\n") -> Pair("image/png", "png")
            // An ISO media file begins with the size of its ftyp box, then "ftyp".
            head.startsWith("ftyp", 4) -> Pair("video/mp4", "mp4")
            else -> null
        }
    }
}
