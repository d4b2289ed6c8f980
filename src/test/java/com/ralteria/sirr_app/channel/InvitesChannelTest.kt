/*
 * Checks that the invite channel of a freshly set-up MainActivity talks to Dart over engine 1.
 * Links are delivered through newIntent, and Dart is expected to hear only that a link arrived,
 * then fetch it with takeLink. Sharing and QR drawing are requested from the Dart side. Their
 * results are read back from the shadowed activity and from the returned PNG bytes.
 */
package com.ralteria.sirr_app.channel

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.ralteria.sirr_app.MainActivity
import com.ralteria.sirr_app.console.Dart
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InvitesChannelTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup()

    private fun call(method: String, args: Map<String, Any>? = null) = Dart.call(Dart.engine(1), InvitesChannel.CHANNEL, method, args)
    private fun open(link: String, action: String = Intent.ACTION_VIEW) = activity.newIntent(Intent(action, Uri.parse(link)))

    @Test
    fun anInviteLinkReachesDartAndIsTakenOnce() {
        open("sirr://invite/abc")
        // Only the notice goes to Dart, with null arguments. The link itself waits on the Kotlin
        // side until takeLink asks for it.
        assertEquals(listOf("dart @1 ${InvitesChannel.CHANNEL} linkOpened null"), Dart.heard)
        assertEquals("sirr://invite/abc", call("takeLink").value)
        // A second takeLink answers null, so a stored link is handed out once.
        assertEquals("ok null", call("takeLink").line)
    }

    @Test
    fun otherLinksAreDropped() {
        // Each of these fails one condition: the scheme, the host, the intent action, or the
        // length. The last one is 14 + 243 = 257 characters, one more than the link the QR test
        // draws.
        open("https://invite/abc")
        open("sirr://profile/abc")
        open("sirr://invite/abc", Intent.ACTION_SEND)
        open("sirr://invite/" + "a".repeat(243))
        assertEquals(listOf<String>(), Dart.heard)
        assertEquals("ok null", call("takeLink").line)
    }

    @Test
    fun linksAreSharedAsTextAndDrawnAsQrCodes() {
        assertEquals("ok null", call("share", mapOf("text" to "sirr://invite/abc")).line)
        // The chooser wraps the plain-text intent in EXTRA_INTENT, so that inner intent is
        // unwrapped before its type and text are compared.
        val chooser = shadowOf(activity.get()).nextStartedActivity
        val sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(listOf(Intent.ACTION_CHOOSER, "text/plain", "sirr://invite/abc"),
            listOf(chooser.action, sent.type, sent.getStringExtra(Intent.EXTRA_TEXT)))
        val png = call("qrPng", mapOf("text" to "sirr://invite/abc", "size" to 100)).value as ByteArray
        val bitmap = BitmapFactory.decodeByteArray(png, 0, png.size)
        assertEquals(listOf(100, 100), listOf(bitmap.width, bitmap.height))
        // 63 is one below the 64 that the smallest-size test uses. A share text of 2,001
        // characters is refused with the same code.
        assertEquals("INVALID_ARGUMENT", call("qrPng", mapOf("text" to "sirr://invite/abc", "size" to 63)).code)
        assertEquals("INVALID_ARGUMENT", call("share", mapOf("text" to "x".repeat(2_001))).code)
    }

    /** A code that does not fit the asked size is drawn whole, at the matrix's size. */
    @Test
    fun aLongLinkAtTheSmallestSizeReadsBack() {
        val link = "sirr://invite/" + "a".repeat(242)
        val png = call("qrPng", mapOf("text" to link, "size" to 64)).value as ByteArray
        val bitmap = BitmapFactory.decodeByteArray(png, 0, png.size)
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        // PURE_BARCODE tells ZXing that the image holds nothing but the code, as qrPng's output
        // does. The 14 + 242 = 256-character link must read back unchanged.
        val read = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source)), mapOf(DecodeHintType.PURE_BARCODE to true))
        assertEquals(link, read.text)
    }
}
