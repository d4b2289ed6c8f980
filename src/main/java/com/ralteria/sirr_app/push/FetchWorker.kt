package com.ralteria.sirr_app.push

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import com.ralteria.sirr_app.R

/**
 * Runs `backgroundFetch` in a fresh headless engine, repeating while new
 * wakes arrived during a run, at most three times; a wake that lands as
 * the loop ends starts it over.
 */
class FetchWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // A live engine was woken to fetch instead.
        if (ForegroundEngine.wake()) return Result.success()
        // Only one worker at a time runs the fetch loop in this process. Later wakes set `again`
        // instead.
        if (!BackgroundFetch.running.compareAndSet(false, true)) {
            // A fetch is already running in this process.
            return Result.success()
        }
        try {
            // Cleared before the first run, so only wakes that arrive during a run cause a repeat.
            BackgroundFetch.again.set(false)
            for (attempt in 0 until 3) {
                PushLog.marker("background fetch start")
                val ok = BackgroundFetch.runOnce(applicationContext)
                PushLog.marker("background fetch end ok=$ok")
                if (!BackgroundFetch.again.get()) break
                BackgroundFetch.again.set(false)
                // Stops after the third run, or once a foreground engine exists, because later
                // wakes go to that engine.
                if (attempt == 2 || ForegroundEngine.current != null) break
            }
        } finally {
            BackgroundFetch.running.set(false)
        }
        // A wake recorded after the last check is read by no run above, and a queued request
        // would be absorbed by this one while it still runs, so the fetch starts over.
        if (BackgroundFetch.again.get()) return doWork()
        // Success is reported even when runOnce returns false, so WorkManager never retries this
        // work.
        return Result.success()
    }

    /**
     * WorkManager asks for this when the expedited request runs as a foreground service on older
     * Android versions.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo {
        val manager = applicationContext.getSystemService(NotificationManager::class.java)!!
        LockScreen.secretChannel(
            manager,
            id = CHANNEL,
            legacy = listOf(OLD_CHANNEL),
            name = "Checking for messages",
            importance = NotificationManager.IMPORTANCE_MIN,
            description = "Shown only while Sirr checks for messages on older Android versions",
        )
        // Notification channels and the channel-id builder exist only from API 26 (O) on.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(applicationContext, CHANNEL)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(applicationContext)
        }
        return ForegroundInfo(
            4001,
            builder
                .setSmallIcon(R.drawable.ic_stat_sirr)
                .setContentTitle("Checking for messages")
                .setVisibility(Notification.VISIBILITY_SECRET)
                .build(),
        )
    }

    private companion object {
        // v2 replaces the old channel, which is passed on as legacy.
        const val CHANNEL = "sirr_background_check_v2"
        const val OLD_CHANNEL = "sirr_background_check"
    }
}
