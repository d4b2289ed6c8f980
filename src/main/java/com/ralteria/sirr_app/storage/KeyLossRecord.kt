package com.ralteria.sirr_app.storage

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import org.json.JSONObject

/// A durable record of the last database-key loss on this device, so the
/// loss stays traceable to a cause and time after the fact.
///
/// Stored as JSON in `noBackupFilesDir`, like the wrapped keys.
object KeyLossRecord {
    private const val TAG = "SirrKeyLoss"
    /**
     * One file holds only the latest loss; each write replaces it.
     */
    private const val FILE = "key_loss.json"

    private fun file(context: Context): File =
        File(context.noBackupFilesDir, FILE)

    fun write(context: Context, database: SirrDatabase, e: DatabaseKeyUnavailableException) {
        val json = JSONObject().apply {
            put("database", database.name.lowercase())
            put("reason", e.reason.name)
            // The cause's class is preferred, so unwrap failures record the underlying crypto
            // exception.
            put("exception", (e.cause ?: e).javaClass.simpleName)
            put("android", Build.VERSION.SDK_INT)
            put("device", "${Build.MANUFACTURER} ${Build.MODEL}")
            put("at", System.currentTimeMillis())
        }
        Log.e(TAG, "database key unusable: $json")
        // A failed write is ignored; the log line above still records the loss.
        runCatching { file(context).writeText(json.toString()) }
    }

    fun read(context: Context): Map<String, Any>? {
        val f = file(context)
        if (!f.exists()) return null
        // An unreadable or malformed file yields null, like a missing one.
        return runCatching {
            val json = JSONObject(f.readText())
            json.keys().asSequence().associateWith { json.get(it) }
        }.getOrNull()
    }

    fun clear(context: Context) {
        runCatching { file(context).delete() }
    }
}
