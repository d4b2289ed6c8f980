// Stand-in for Android's media provider (MediaStore, authority "media"), a system part Robolectric
// lacks. Each inserted item is a row kept in memory and a file under the external storage
// directory, at its RELATIVE_PATH and DISPLAY_NAME; its content location opens that file. As on a
// phone, a collection takes only its own media type (image/ in images, video/ in video).
// Tests and the start console register it; the app never declares it.
package androidmediastore

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.MediaColumns
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

class MediaStoreProvider : ContentProvider() {
    private val rows = ConcurrentHashMap<Uri, ContentValues>()
    private val ids = AtomicLong()

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values ?: ContentValues())
        // .../images/media or .../video/media: the segment before "media" names the type taken.
        val takes = uri.pathSegments.getOrNull(uri.pathSegments.size - 2)?.removeSuffix("s")
        val mime = row.getAsString(MediaColumns.MIME_TYPE) ?: ""
        require(mime.startsWith("$takes/")) { "MIME type $mime cannot be inserted into $uri" }
        val id = ids.incrementAndGet()
        val dir = File(Environment.getExternalStorageDirectory(), row.getAsString(MediaColumns.RELATIVE_PATH) ?: "")
        val file = File(dir, row.getAsString(MediaColumns.DISPLAY_NAME) ?: "$id")
        dir.mkdirs()
        file.createNewFile()
        row.put(MediaColumns.DATA, file.path)
        return ContentUris.withAppendedId(uri, id).also { rows[it] = row }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val row = rows[uri] ?: return 0
        values?.let(row::putAll)
        return 1
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val row = rows.remove(uri) ?: return 0
        File(row.getAsString(MediaColumns.DATA)).delete()
        return 1
    }

    override fun getType(uri: Uri): String? = rows[uri]?.getAsString(MediaColumns.MIME_TYPE)

    /** Nothing the app runs reads the gallery back. */
    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?,
    ): Cursor? = null

    private fun file(uri: Uri) = File(rows[uri]?.getAsString(MediaColumns.DATA) ?: throw java.io.FileNotFoundException("$uri"))
}
