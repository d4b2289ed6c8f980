/*
 * Runs the Dart backgroundFetch entry point in a short-lived headless FlutterEngine and schedules
 * those runs through WorkManager. wake queues a one-off network-bound FetchWorker job unless
 * ForegroundEngine.wake() returns true. sync keeps a 15-minute periodic job on or off to match the
 * stored push mode. The running and again flags are shared with FetchWorker: running marks an
 * active worker run, and again records wakes that arrive during it. runOnce wires the platform
 * channels to the new engine, starts Dart, then waits up to a minute for the push channel's
 * result.
 */
package com.ralteria.sirr_app.push

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.ralteria.sirr_app.channel.CryptoMethodHandler
import com.ralteria.sirr_app.channel.PushChannel
import com.ralteria.sirr_app.channel.RemindersChannel
import com.ralteria.sirr_app.crypto.CryptoRuntime
import com.ralteria.sirr_app.storage.DatabaseKeyChannel
import io.flutter.FlutterInjector
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Starts a fresh engine by path and waits for its ack. The engine is
 * created and destroyed on the main thread.
 */
object BackgroundFetch {
    const val ENTRY_LIBRARY = "package:sirr_app/core/push/background_fetch.dart"
    const val ENTRY_FUNCTION = "backgroundFetch"

    internal val running = AtomicBoolean(false)
    internal val again = AtomicBoolean(false)

    const val NOW = "sirr-fetch-now"
    const val PERIODIC = "sirr-fetch-periodic"
    private const val TIMEOUT_MS = 60_000L

    fun wake(context: Context) {
        // When this returns true, nothing is queued or recorded.
        if (ForegroundEngine.wake()) return
        // While a worker run is active, the wake is only recorded. FetchWorker then repeats the
        // fetch instead of a second job being queued. A worker that ended in between reads the
        // flag no more, so the work is queued after all.
        if (running.get()) {
            again.set(true)
            if (running.get()) return
        }
        // KEEP lets a NOW request that is still pending or running absorb this one instead of
        // being replaced. The request runs expedited, falling back to ordinary work once the
        // expedited quota is used up.
        WorkManager.getInstance(context)
            .enqueueUniqueWork(
                NOW,
                ExistingWorkPolicy.KEEP,
                OneTimeWorkRequest.Builder(FetchWorker::class.java)
                    .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                    .setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build(),
                    )
                    .build(),
            )
    }

    fun schedulePeriodic(context: Context, on: Boolean) {
        val manager = WorkManager.getInstance(context)
        if (!on) {
            manager.cancelUniqueWork(PERIODIC)
            return
        }
        // KEEP leaves an existing periodic schedule untouched, so repeated sync calls do not
        // restart its 15-minute timing.
        manager.enqueueUniquePeriodicWork(
            PERIODIC,
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequest.Builder(FetchWorker::class.java, 15, TimeUnit.MINUTES)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .build(),
        )
    }

    fun sync(context: Context) {
        schedulePeriodic(
            context,
            PushPrefs.effective(context) == PushMode.PERIODIC,
        )
    }

    /**
     * Switches to Main because the engine must be created and destroyed there. The result is the
     * boolean Dart reports through PushChannel, or false on timeout.
     */
    suspend fun runOnce(context: Context): Boolean = withContext(Dispatchers.Main) {
        val loader = FlutterInjector.instance().flutterLoader()
        loader.startInitialization(context)
        // The loader must be ready before the engine is built and before findAppBundlePath is
        // read.
        loader.ensureInitializationComplete(context, null)

        val engine = FlutterEngine(context)
        val done = CompletableDeferred<Boolean>()
        val dbKeyChannel = DatabaseKeyChannel(context)
        try {
            val messenger = engine.dartExecutor.binaryMessenger
            // Every handler is registered before executeDartEntrypoint, so Dart's first channel
            // calls find them.
            dbKeyChannel.register(messenger)
            CryptoMethodHandler.register(
                messenger,
                CryptoRuntime.service(context),
                CryptoRuntime.worker,
            )
            RemindersChannel.register(messenger, context, null)
            // Only the first result counts, because complete on an already completed deferred
            // changes nothing.
            PushChannel.register(messenger, context) { done.complete(it) }
            engine.dartExecutor.executeDartEntrypoint(
                DartExecutor.DartEntrypoint(
                    loader.findAppBundlePath(),
                    ENTRY_LIBRARY,
                    ENTRY_FUNCTION,
                ),
            )
            // After 60 seconds without a result, withTimeoutOrNull yields null, which becomes
            // false. This try expression is the function's return value.
            withTimeoutOrNull(TIMEOUT_MS) { done.await() } ?: false
        } finally {
            // Detach the handlers before the engine dies.
            dbKeyChannel.detach()
            // Runs even when registration or the wait throws, so no engine outlives the call.
            engine.destroy()
        }
    }
}
