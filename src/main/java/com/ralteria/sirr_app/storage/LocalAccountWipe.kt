/*
 * Wipes the account from the device: it cancels scheduled jobs, closes the shared crypto database,
 * deletes each database's files and key material, and then clears reminder, push and notification
 * state. Failures in the per-database steps are collected rather than stopping the loop. At the
 * end, leftovers re-checks the disk and the key state, and requireFinished throws an IOException
 * if any step failed or anything remains.
 */
package com.ralteria.sirr_app.storage

import android.app.job.JobScheduler
import android.content.Context
import android.util.Log
import com.ralteria.sirr_app.push.BackgroundFetch
import com.ralteria.sirr_app.push.FirebasePush
import com.ralteria.sirr_app.push.MessageNotifications
import com.ralteria.sirr_app.push.PushMode
import com.ralteria.sirr_app.push.PushPrefs
import com.ralteria.sirr_app.reminders.InactivityReminders
import com.ralteria.sirr_app.send.BackgroundSend
import java.io.File
import java.io.IOException

/** Removes every local trace of the account. */
internal object LocalAccountWipe {
    private const val TAG = "SirrWipe"

    fun wipe(context: Context) {
        val app = context.applicationContext
        app.getSystemService(JobScheduler::class.java).cancelAll()
        BackgroundSend.cancelNotices(app)
        // Closing clears the cached connection, so a later SirrCryptoDatabase.open builds a new
        // one instead of returning a handle to the deleted files.
        SirrCryptoDatabase.close()
        val manager = DatabaseKeyManager(app)
        val problems = ArrayList<String>()

        // Both steps run for every database even when one fails, because attempt turns exceptions
        // into entries in problems.
        for (database in SirrDatabase.entries) {
            attempt(problems, "${database.name} files") {
                removeFiles(database.databaseFile(app))
            }
            attempt(problems, "${database.name} key") {
                manager.removeKeyMaterial(database)
            }
        }

        InactivityReminders.clear(app)
        // The mode is read before PushPrefs.clear so that the Google token decision below reflects
        // the setup that was in place before the wipe.
        val wasGooglePush = PushPrefs.effective(app) == PushMode.GOOGLE
        PushPrefs.clear(app)
        BackgroundFetch.schedulePeriodic(app, false)
        MessageNotifications.clearAll(app)

        if (wasGooglePush) {
            // The callback only logs its result, and nothing from it feeds into problems or into
            // the final check.
            FirebasePush.stop(app) { deleted ->
                Log.i(TAG, "push token deleted at Google: $deleted")
            }
        }

        // This re-reads the files and key state, so a step that threw nothing but left something
        // behind still makes the wipe fail.
        requireFinished(problems, leftovers(app))

        Log.i(TAG, "both databases and both database keys deleted")
    }

    /**
     * Builds one entry for each existing file and each stored key. For example, a remaining
     * sirr_content.db-wal gives "CONTENT wal", a remaining sirr_crypto.db gives "CRYPTO database",
     * and leftover key material gives "CRYPTO key". An empty list means nothing was found.
     */
    fun leftovers(context: Context): List<String> {
        val app = context.applicationContext
        val manager = DatabaseKeyManager(app)
        return SirrDatabase.entries.flatMap { database ->
            val files = sidecars(database.databaseFile(app))
                .filter { it.exists() }
                .map { "${database.name} ${suffixOf(it)}" }
            // When no key material exists this adds a null, and filterNotNull drops it.
            files + if (manager.hasKeyMaterial(database)) "${database.name} key" else null
        }.filterNotNull()
    }

    internal fun requireFinished(problems: List<String>, left: List<String>) {
        if (problems.isNotEmpty() || left.isNotEmpty()) {
            throw IOException("wipe unfinished: $problems left: $left")
        }
    }

    /**
     * Catches Exception but not Error and records only the label and the class name, for example
     * "CRYPTO files: IOException".
     */
    private fun attempt(problems: MutableList<String>, what: String, step: () -> Unit) {
        try {
            step()
        } catch (failure: Exception) {
            problems.add("$what: ${failure.javaClass.simpleName}")
        }
    }

    private fun sidecars(file: File): List<File> =
        listOf("", "-wal", "-shm", "-journal").map { File(file.path + it) }

    /**
     * The database file names contain no '-', so the main file falls back to "database" while the
     * sidecars yield wal, shm or journal.
     */
    private fun suffixOf(file: File): String =
        file.name.substringAfterLast('-', missingDelimiterValue = "database")

    /**
     * Deletes every existing file and throws if any of them could not be deleted.
     */
    internal fun removeFiles(file: File) {
        // Absent files are skipped, and every file gets a delete attempt before the count of
        // failures is thrown.
        val failed = sidecars(file).filter { it.exists() && !it.delete() }
        if (failed.isNotEmpty()) throw IOException("${failed.size} file(s) could not be deleted")
    }
}
