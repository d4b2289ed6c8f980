package com.ralteria.sirr_app.send

import android.app.job.JobParameters
import android.app.job.JobService
import android.util.Log
import com.ralteria.sirr_app.channel.BackgroundSenders
import com.ralteria.sirr_app.channel.SendLock

/**
 * Job host for the send engine. A job that starts while the engine is already running joins it,
 * and every joined job is finished when that one engine ends.
 */
class SendJobService : JobService(), BackgroundSenders.Running {

    private var engine: BackgroundSend.Engine? = null

    /** Every job owed [jobFinished] when the engine under them ends. */
    private val params = mutableListOf<JobParameters>()

    override fun onStartJob(p: JobParameters): Boolean {
        Log.i(
            "SirrSend",
            "job_start at=${System.currentTimeMillis()} service=${System.identityHashCode(this)} joined=${engine != null}",
        )
        // One id for every job, so a later job replaces this notification instead of adding one.
        setNotification(
            p,
            BackgroundSend.NOTIFY_ID,
            BackgroundSend.notification(this, BackgroundSend.Notice.of(p.extras)),
            JOB_END_NOTIFICATION_POLICY_REMOVE,
        )
        params += p
        // A joining job gets its notification and a place in params but no engine of its own.
        if (engine != null) return true
        BackgroundSenders.started(this) // only the job that starts the engine registers it
        engine = BackgroundSend.Engine(this, finish = { offline -> finish(offline) }).also { it.start() }
        return true
    }

    private fun finish(offline: Boolean) {
        // Snapshot and clear first, so each job gets jobFinished once. The engine is destroyed
        // before any job ends.
        val all = params.toList()
        params.clear()
        release()
        // Reschedule only when the engine reports offline and the lock is not shut.
        for (p in all) jobFinished(p, offline && !SendLock.isShut())
    }

    override fun onStopJob(p: JobParameters): Boolean {
        // A stopped job is dropped, so it is not also finished later.
        val removed = params.removeAll { it.jobId == p.jobId }
        Log.i(
            "SirrSend",
            "job_stop at=${System.currentTimeMillis()} service=${System.identityHashCode(this)} removed=$removed left=${params.size}",
        )
        // The engine keeps running while any joined job remains.
        if (params.isEmpty()) release()
        return !SendLock.isShut() // true = reschedule
    }

    override fun endNow() {
        val all = params.toList()
        params.clear()
        release()
        // Ending early never asks for a reschedule.
        for (p in all) jobFinished(p, false)
    }

    private fun release() {
        BackgroundSenders.finished(this)
        engine?.destroy()
        engine = null
    }
}
