/*
 * Lists the two encrypted databases and gives each its key alias, wrapped key file name and
 * database file location.
 */
package com.ralteria.sirr_app.storage

import android.content.Context
import java.io.File

/** Each database with its own key alias, wrapped key file and database file. */
enum class SirrDatabase(
    val keyAlias: String,
    val wrappedKeyFileName: String,
    val databaseFileName: String,
) {
    CRYPTO(
        keyAlias = "sirr.dbkey.crypto.v1",
        wrappedKeyFileName = "crypto_db.key",
        databaseFileName = "sirr_crypto.db",
    ),
    CONTENT(
        keyAlias = "sirr.dbkey.content.v1",
        wrappedKeyFileName = "content_db.key",
        databaseFileName = "sirr_content.db",
    );

    /**
     * CRYPTO sits directly in noBackupFilesDir and CONTENT in its db subdirectory; Android
     * excludes noBackupFilesDir from automatic backup.
     */
    fun databaseFile(context: Context): File = when (this) {
        CRYPTO -> File(context.noBackupFilesDir, databaseFileName)
        CONTENT -> File(File(context.noBackupFilesDir, "db"), databaseFileName)
    }
}
