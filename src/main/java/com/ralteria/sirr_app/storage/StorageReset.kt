/*
 * Resets local storage by cancelling all scheduled jobs and then, for each database, deleting its
 * key material and files, before clearing the key-loss record and the inactivity reminders.
 */
package com.ralteria.sirr_app.storage

import android.app.job.JobScheduler
import android.content.Context
import com.ralteria.sirr_app.reminders.InactivityReminders
import java.io.File

object StorageReset {
    fun resetEverything(context: Context) {
        context.applicationContext
            .getSystemService(JobScheduler::class.java)
            .cancelAll()
        val manager = DatabaseKeyManager(context)
        SirrDatabase.entries.forEach { database ->
            manager.deleteKeyMaterial(database)
            deleteWithSidecars(database.databaseFile(context))
        }
        KeyLossRecord.clear(context)
        InactivityReminders.clear(context)
    }

    /**
     * The results of delete are ignored, so a missing or undeletable file neither stops the reset
     * nor raises an error.
     */
    private fun deleteWithSidecars(file: File) {
        listOf("", "-wal", "-shm", "-journal").forEach { suffix ->
            File(file.path + suffix).delete()
        }
    }
}
