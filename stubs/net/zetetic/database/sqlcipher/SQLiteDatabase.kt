// Stand-in for SQLCipher's SQLiteDatabase (the served AAR carries native code for Android phones
// only): the members the app calls, handed to android.database.sqlite.SQLiteDatabase, which runs on
// Robolectric's real SQLite. It does not encrypt: the passphrase is taken and not used.
package net.zetetic.database.sqlcipher

import android.content.ContentValues
import android.database.Cursor
import android.database.DatabaseErrorHandler
import java.io.File
import android.database.sqlite.SQLiteDatabase as PlainDatabase

/**
 * Forwards every call to a plain Android SQLite database opened on the same file, so tables and
 * the schema version are stored unencrypted and any SQLite reader can open them, unlike SQLCipher,
 * which encrypts the file with the passphrase.
 */
class SQLiteDatabase private constructor(private val db: PlainDatabase) {

    var version: Int
        get() = db.version
        set(value) { db.version = value }

    fun execSQL(sql: String) = db.execSQL(sql)

    fun rawQuery(sql: String, selectionArgs: Array<out String?>?): Cursor = db.rawQuery(sql, selectionArgs)

    fun insertOrThrow(table: String, nullColumnHack: String?, values: ContentValues): Long =
        db.insertOrThrow(table, nullColumnHack, values)

    fun insertWithOnConflict(table: String, nullColumnHack: String?, values: ContentValues, conflictAlgorithm: Int): Long =
        db.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm)

    fun update(table: String, values: ContentValues, whereClause: String?, whereArgs: Array<out String?>?): Int =
        db.update(table, values, whereClause, whereArgs)

    fun delete(table: String, whereClause: String?, whereArgs: Array<out String?>?): Int =
        db.delete(table, whereClause, whereArgs)

    fun beginTransaction() = db.beginTransaction()

    fun setTransactionSuccessful() = db.setTransactionSuccessful()

    fun endTransaction() = db.endTransaction()

    fun close() = db.close()

    companion object {
        const val CONFLICT_REPLACE = PlainDatabase.CONFLICT_REPLACE
        const val CONFLICT_IGNORE = PlainDatabase.CONFLICT_IGNORE

        @JvmStatic
        fun openOrCreateDatabase(
            file: File,
            password: ByteArray,
            factory: PlainDatabase.CursorFactory?,
            errorHandler: DatabaseErrorHandler?,
        ): SQLiteDatabase {
            file.parentFile?.mkdirs()
            return SQLiteDatabase(PlainDatabase.openDatabase(file.path, factory, PlainDatabase.CREATE_IF_NECESSARY, errorHandler))
        }
    }
}
