/*
 * Exercises the media channel of a MainActivity through engine 1: preparing and accepting images,
 * sealing and opening blobs, saving to the media store, and the error code each refusal answers.
 * Test images are built in memory by filling a bitmap with one colour and compressing it. Replies
 * that carry a picture are unpacked by picture into bytes, width and height. The activity is torn
 * down after each test.
 */
package com.ralteria.sirr_app.channel

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import com.ralteria.sirr_app.MainActivity
import com.ralteria.sirr_app.console.Dart
import java.io.ByteArrayOutputStream
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MediaChannelTest {
    private val app = RuntimeEnvironment.getApplication()
    private val main = Robolectric.buildActivity(MainActivity::class.java).setup()

    /** Closed as the app is, so no later test finds this engine's channels as the open app's. */
    @After
    fun close() { main.pause().stop().destroy() }

    private fun call(method: String, args: Map<String, Any?>) = Dart.call(Dart.engine(1), MediaChannel.CHANNEL, method, args)

    private fun image(w: Int, h: Int, format: Bitmap.CompressFormat): ByteArray {
        // A single colour means any decoded pixel can be compared with the colour that went in.
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(200, 40, 90)) }
        return ByteArrayOutputStream().also { bitmap.compress(format, 90, it) }.toByteArray()
    }

    /** A JPEG with a comment segment right after its start marker. */
    private fun jpegWithComment(w: Int, h: Int): ByteArray {
        val plain = image(w, h, Bitmap.CompressFormat.JPEG)
        val text = "where: home".toByteArray()
        // The segment is the FF FE marker, a two-byte big-endian length that counts its own two
        // bytes, then the text. "where: home" is 11 bytes, so the length bytes are 0 and 13.
        val segment = byteArrayOf(0xFF.toByte(), 0xFE.toByte(), 0, (text.size + 2).toByte()) + text
        // Inserted after the two start-of-image bytes, so the file still opens like a JPEG.
        return plain.copyOfRange(0, 2) + segment + plain.copyOfRange(2, plain.size)
    }

    @Suppress("UNCHECKED_CAST")
    private fun picture(reply: Dart.Reply): Triple<ByteArray, Int, Int> {
        val out = reply.value as Map<String, Any>
        return Triple(out["bytes"] as ByteArray, out["width"] as Int, out["height"] as Int)
    }

    @Test
    fun prepareShrinksPerKindAndAcceptReencodes() {
        val photo = jpegWithComment(2000, 1500)
        // Each kind has its own bound. A 2000×1500 source becomes 1600×1200, 640×480 or 320×240,
        // keeping its 4:3 shape.
        for ((kind, w, h) in listOf(Triple("chat", 1600, 1200), Triple("avatar", 640, 480), Triple("preview", 320, 240))) {
            val (bytes, width, height) = picture(call("prepareImage", mapOf("bytes" to photo, "kind" to kind)))
            val decoded = BitmapFactory.Options()
            // The decode fills outWidth, outHeight and outMimeType, so the reported size is
            // checked against the real encoding.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, decoded)
            assertEquals(listOf(w, h, w, h), listOf(width, height, decoded.outWidth, decoded.outHeight))
            assertEquals("image/jpeg", decoded.outMimeType)
            // ISO-8859-1 maps each byte to one char, so this search shows that the comment text
            // did not survive re-encoding.
            assertTrue(bytes.size < photo.size && !String(bytes, Charsets.ISO_8859_1).contains("where: home"))
        }
        val png = image(300, 200, Bitmap.CompressFormat.PNG)
        val (bytes, width, height) = picture(call("acceptImage", mapOf("bytes" to png, "kind" to "chat")))
        // An accepted PNG stays PNG at its own size: the first byte is still 0x89 from the PNG
        // signature, and the fill colour is kept.
        assertEquals(listOf(300, 200, 0x89), listOf(width, height, bytes[0].toInt() and 0xFF))
        assertEquals(Color.rgb(200, 40, 90), BitmapFactory.decodeByteArray(bytes, 0, bytes.size).getPixel(5, 5))
    }

    @Test
    fun sealedBlobOpensToItsBytes() {
        val plain = "attachment".toByteArray()
        @Suppress("UNCHECKED_CAST")
        val sealed = call("sealBlob", mapOf("bytes" to plain)).value as Map<String, Any>
        // The map that sealBlob returns is passed unchanged as openBlob's arguments.
        assertArrayEquals(plain, call("openBlob", sealed).value as ByteArray)
    }

    @Test
    fun galleryKeepsPicturesAndVideos() {
        val jpeg = image(40, 30, Bitmap.CompressFormat.JPEG)
        val location = call("saveToGallery", mapOf("bytes" to jpeg)).value as String
        assertTrue(location, location.startsWith("content://media/external/images/"))
        assertArrayEquals(jpeg, app.contentResolver.openInputStream(android.net.Uri.parse(location))!!.readBytes())
        // A 16-byte ftyp box whose first four bytes give the size of the whole array. The channel
        // is expected to file it under video.
        val mp4 = byteArrayOf(0, 0, 0, 16) + "ftypisom".toByteArray() + byteArrayOf(0, 0, 2, 0)
        val video = call("saveChatMedia", mapOf("bytes" to mp4)).value as String
        assertTrue(video, video.startsWith("content://media/external/video/"))
    }

    @Test
    fun refusalsAnswerTheirCodes() {
        val jpeg = image(400, 300, Bitmap.CompressFormat.JPEG)
        // Plain text, empty input and a JPEG cut in half are all refused.
        for (bytes in listOf("hello".toByteArray(), ByteArray(0), jpeg.copyOf(jpeg.size / 2))) {
            assertEquals("IMAGE_REJECTED", call("acceptImage", mapOf("bytes" to bytes, "kind" to "chat")).code)
        }
        // Larger than any preview a sender's prepareImage makes.
        assertEquals("IMAGE_REJECTED", call("acceptImage", mapOf("bytes" to jpeg, "kind" to "preview")).code)
        // Refused because no kind is given.
        assertEquals("INVALID_ARGUMENT", call("prepareImage", mapOf("bytes" to jpeg)).code)
        @Suppress("UNCHECKED_CAST")
        val sealed = call("sealBlob", mapOf("bytes" to jpeg)).value as Map<String, Any>
        // Only the digest is replaced, and that alone must make openBlob refuse.
        val changed = sealed + ("digest" to ByteArray(32))
        assertEquals("BLOB_REJECTED", call("openBlob", changed).code)
        // Bytes that form no known picture format are refused by the gallery.
        assertEquals("GALLERY_REFUSED", call("saveToGallery", mapOf("bytes" to ByteArray(64) { (it * 37).toByte() })).code)
    }
}
