/*
 * Starts and tracks photo and video sending and preparing work outside the visible app, and builds
 * the notifications that work shows. The visible app's Dart side calls start or prepare through
 * the channel set up in register. On Android 14 and later, start schedules a user-initiated job;
 * on older versions it starts a foreground service, and prepare always starts PrepareService.
 * Engine boots a headless Flutter engine at a Dart entry point, registers the platform channels on
 * it, and relays progress and change calls to the visible app through openApp on the main thread.
 * When Dart reports done, Engine either stays alive for another round or shows an optional unsent
 * note and calls finish.
 */
package com.ralteria.sirr_app.send

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.BaseBundle
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PersistableBundle
import android.util.Log
import com.ralteria.sirr_app.MainActivity
import com.ralteria.sirr_app.R
import com.ralteria.sirr_app.channel.BackgroundSenders
import com.ralteria.sirr_app.channel.CryptoMethodHandler
import com.ralteria.sirr_app.channel.MediaChannel
import com.ralteria.sirr_app.channel.NetworkChannel
import com.ralteria.sirr_app.channel.RemindersChannel
import com.ralteria.sirr_app.channel.SendLock
import com.ralteria.sirr_app.channel.SendLockChannel
import com.ralteria.sirr_app.channel.VideoChannel
import com.ralteria.sirr_app.crypto.CryptoRuntime
import com.ralteria.sirr_app.push.LockScreen
import com.ralteria.sirr_app.storage.DatabaseKeyChannel
import io.flutter.FlutterInjector
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService

object BackgroundSend {

    /**
     * One fixed id is used for every schedule, so scheduling again with JobScheduler replaces any
     * pending job that has this id rather than adding a second one.
     */
    const val JOB_ID = 7301
    private const val ENTRY_FUNCTION = "backgroundSend"
    private const val ENTRY_LIBRARY = "package:sirr_app/core/messaging/background_send.dart"
    /**
     * Engine runs ENTRY_FUNCTION unless it is given another function; passing this one also
     * registers the video channel.
     */
    const val PREPARE_FUNCTION = "backgroundPrepare"

    private const val NOTIFY_CHANNEL = "sirr_sending_v2"
    private val OLD_NOTIFY_CHANNELS = listOf("sirr_sending")

    /**
     * These keys are shared by the service Intent extras and the job's PersistableBundle. Both are
     * BaseBundle types, so Notice.of(BaseBundle) can read either one.
     */
    private const val EXTRA_TITLE = "title"
    private const val EXTRA_LINE = "line"
    private const val EXTRA_PUBLIC = "publicTitle"

    const val EXTRA_COUNT = "count"

    const val ACTION_OPEN_HOME = "com.ralteria.sirr_app.OPEN_HOME"

    /**
     * The ids cover the send progress notice, the unsent note and the default prepare notice.
     * cancelNotices clears only the first two.
     */
    const val NOTIFY_ID = 4002
    const val NOTIFY_ID_UNSENT = 4004
    const val NOTIFY_ID_PREPARE = 4005

    const val TAG_TRACE = "SirrSend"

    @Volatile
    var appVisible: Boolean = false

    /**
     * percent is only drawn when line is non-null, because notification shows the bar and the line
     * together.
     */
    class Notice(val title: String, val line: String?, val percent: Int, val publicTitle: String) {
        companion object {

            val FIRST = Notice("Sirr", null, 0, "Sirr")

            /**
             * Returns null when title or publicTitle is missing or is not a String. percent
             * accepts any Number and truncates it, so 42.9 becomes 42 and a missing value becomes
             * 0.
             */
            fun of(m: Map<*, *>?): Notice? {
                val title = m?.get("title") as? String ?: return null
                val publicTitle = m["publicTitle"] as? String ?: return null
                return Notice(title, m["line"] as? String, (m["percent"] as? Number)?.toInt() ?: 0, publicTitle)
            }

            /**
             * Extras never carry a percent, so it is always 0 here. A missing title yields FIRST,
             * and a missing publicTitle falls back to "Sirr".
             */
            fun of(extras: BaseBundle?): Notice = extras?.getString(EXTRA_TITLE)?.let {
                Notice(it, extras.getString(EXTRA_LINE), 0, extras.getString(EXTRA_PUBLIC) ?: "Sirr")
            } ?: FIRST
        }
    }

    const val CHANNEL = "com.ralteria.sirr_app/background_send"

    /**
     * Holds the visible app's channel. Each register call replaces it and detachOpenApp clears it;
     * while it is null, tellOpenApp messages are dropped.
     */
    @Volatile private var openApp: MethodChannel? = null
    private val main by lazy { Handler(Looper.getMainLooper()) }

    fun cancelUnsentNote(context: Context) {
        Log.i(TAG_TRACE, "note_cancelled at=${System.currentTimeMillis()}")
        context.getSystemService(NotificationManager::class.java)?.cancel(NOTIFY_ID_UNSENT)
    }

    fun cancelNotices(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        nm.cancel(NOTIFY_ID)
        nm.cancel(NOTIFY_ID_UNSENT)
    }

    /**
     * The null check runs inside the posted block, so a message queued just before detachOpenApp
     * is dropped instead of being sent to a detached channel.
     */
    private fun tellOpenApp(method: String, arguments: Any?) {
        main.post { openApp?.invokeMethod(method, arguments) }
    }

    fun detachOpenApp() { openApp = null }

    fun register(messenger: BinaryMessenger, context: Context) {
        // The application context is kept instead of the given one, so the handler does not hold
        // on to an Activity.
        val app = context.applicationContext
        val ch = MethodChannel(messenger, CHANNEL)
        openApp = ch
        ch.setMethodCallHandler { call, result ->
            when (call.method) {
                "start" -> {
                    // count defaults to 1 and bytes defaults to 0 when Dart omits them. Either a
                    // missing or a malformed notice falls back to FIRST.
                    val count = call.argument<Int>(EXTRA_COUNT) ?: 1
                    val estimatedBytes = call.argument<Number>("bytes")?.toLong() ?: 0L
                    val notice = Notice.of(call.argument<Map<*, *>>("notice")) ?: Notice.FIRST
                    result.success(start(app, count, estimatedBytes, notice))
                }
                "prepare" -> {
                    val notice = Notice.of(call.argument<Map<*, *>>("notice")) ?: Notice.FIRST
                    result.success(prepare(app, notice))
                }
                else -> result.notImplemented()
            }
        }
    }

    fun start(context: Context, count: Int, estimatedBytes: Long, notice: Notice = Notice.FIRST): Boolean {
        // When the lock is shut, nothing starts. When a sender is already running, no second one
        // is launched: the call asks the lock and the senders again and still reports true.
        if (SendLock.isShut()) return false
        if (BackgroundSenders.anyRunning()) {
            SendLock.askAgain()
            BackgroundSenders.askAgain()
            return true
        }
        return try {
            // Only the job path reports the scheduler's real outcome. The service path returns
            // true once the start call does not throw.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                val js = context.getSystemService(JobScheduler::class.java)
                js.schedule(jobInfo(context, count, estimatedBytes, notice)) == JobScheduler.RESULT_SUCCESS
            } else {
                val i = Intent(context, SendForegroundService::class.java)
                    .putExtra(EXTRA_COUNT, count)
                    .putExtra(EXTRA_TITLE, notice.title)
                    .putExtra(EXTRA_LINE, notice.line)
                    .putExtra(EXTRA_PUBLIC, notice.publicTitle)
                // From API 26, a service started from the background must use
                // startForegroundService. Any exception, such as the system refusing the start,
                // makes start return false.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(i)
                } else {
                    context.startService(i)
                }
                true
            }
        } catch (_: Exception) {
            false
        }
    }

    fun prepare(context: Context, notice: Notice): Boolean {
        if (SendLock.isShut()) return false
        // Works like start, but it checks PrepareService.active, always uses a service whatever
        // the API level, and logs the class name of any exception that refuses the start.
        if (PrepareService.active) {
            PrepareService.askAgain()
            return true
        }
        return try {
            val i = Intent(context, PrepareService::class.java)
                .putExtra(EXTRA_TITLE, notice.title)
                .putExtra(EXTRA_LINE, notice.line)
                .putExtra(EXTRA_PUBLIC, notice.publicTitle)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(i)
            } else {
                context.startService(i)
            }
            true
        } catch (e: Exception) {
            Log.i(TAG_TRACE, "prepare_refused at=${System.currentTimeMillis()} why=${e.javaClass.simpleName}")
            false
        }
    }

    private fun jobInfo(context: Context, count: Int, estimatedBytes: Long, notice: Notice): JobInfo {
        // A user-initiated job needs a network constraint, so any network type is required. The
        // estimated byte count goes in the first argument and 0 goes in the second.
        val b = JobInfo.Builder(JOB_ID, ComponentName(context, SendJobService::class.java))
            .setUserInitiated(true)
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setEstimatedNetworkBytes(estimatedBytes, 0L)
        // The extras mirror the Intent extras in start, so the same Notice fields reach the sender
        // whichever path was taken.
        b.setExtras(PersistableBundle().apply {
            putInt(EXTRA_COUNT, count)
            putString(EXTRA_TITLE, notice.title)
            putString(EXTRA_LINE, notice.line)
            putString(EXTRA_PUBLIC, notice.publicTitle)
        })
        return b.build()
    }

    /**
     * On API 26 and later, LockScreen.secretChannel is called on every build with the current
     * channel id, the old ids and low importance, and the builder is then bound to that channel.
     */
    private fun builder(context: Context): Notification.Builder =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = context.getSystemService(NotificationManager::class.java)
            LockScreen.secretChannel(
                nm, NOTIFY_CHANNEL, OLD_NOTIFY_CHANNELS, "Sending",
                NotificationManager.IMPORTANCE_LOW,
                "Shown only while Sirr sends your photos and videos",
                hidePopup = true,
            )
            Notification.Builder(context, NOTIFY_CHANNEL)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(context)
        }

    private fun openSirr(context: Context): PendingIntent {
        val intent = Intent(context, MainActivity::class.java)
            .setAction(ACTION_OPEN_HOME)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return PendingIntent.getActivity(
            context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    fun notification(context: Context, n: Notice): Notification {
        // The public version carries only publicTitle. It is handed to LockScreen.applyVisibility
        // together with the full builder.
        val public = builder(context)
            .setSmallIcon(R.drawable.ic_stat_sirr)
            .setContentTitle(n.publicTitle)
            .build()
        // Ongoing plus only-alert-once means repeated posts under the same id update the notice
        // silently instead of alerting each time.
        val builder = builder(context)
            .setSmallIcon(R.drawable.ic_stat_sirr)
            .setContentTitle(n.title)
            .setContentIntent(openSirr(context))
            .setOnlyAlertOnce(true)
            .setOngoing(true)
        // For example, line "2 of 5" with percent 40 shows that text and a determinate bar at 40
        // of 100. With no line, only the title is shown.
        if (n.line != null) builder.setContentText(n.line).setProgress(100, n.percent, false)
        LockScreen.applyVisibility(context, builder, public)
        return builder.build()
    }

    fun post(context: Context, id: Int, n: Notice) {
        context.getSystemService(NotificationManager::class.java)?.notify(id, notification(context, n))
    }

    /**
     * VISIBILITY_SECRET keeps this note off a secure lock screen entirely, and auto-cancel removes
     * it once the user taps it to open Sirr.
     */
    fun unsentNote(context: Context, title: String, line: String): Notification =
        builder(context)
            .setSmallIcon(R.drawable.ic_stat_sirr)
            .setContentTitle(title)
            .setContentText(line)
            .setVisibility(Notification.VISIBILITY_SECRET)
            .setContentIntent(openSirr(context))
            .setAutoCancel(true)
            .build()

    /**
     * Wraps one headless engine. start must run before destroy, and finish runs only from a done
     * call that was not answered with a request for another round. withhold supplies the reply to
     * prepared, and noticeId is the id that prepareNotice posts under.
     */
    class Engine(
        private val context: Context,
        private val entryFunction: String = ENTRY_FUNCTION,
        private val withhold: (() -> Boolean)? = null,
        private val noticeId: Int = NOTIFY_ID_PREPARE,
        private val finish: (offline: Boolean) -> Unit,
    ) {
        private var engine: FlutterEngine? = null
        private var keys: DatabaseKeyChannel? = null
        private var lock: SendLockChannel? = null
        // Set by endNote and taken and cleared on every done call, whether or not the round ends.
        private var endNote: Pair<String, String>? = null
        // Only non-null when running PREPARE_FUNCTION. destroy shuts it down.
        private var videoWorker: ExecutorService? = null

        fun start() {
            Log.i(TAG_TRACE, "engine_start at=${System.currentTimeMillis()} instance=${System.identityHashCode(this)}")
            // Any unsent note left from an earlier run is cleared before a new run begins.
            cancelUnsentNote(context)
            val loader = FlutterInjector.instance().flutterLoader()
            // The loader must finish initializing before a FlutterEngine can be built.
            // ensureInitializationComplete blocks until it has.
            loader.startInitialization(context)
            loader.ensureInitializationComplete(context, null)
            val engine = FlutterEngine(context)
            this.engine = engine
            val messenger = engine.dartExecutor.binaryMessenger
            keys = DatabaseKeyChannel(context).also { it.register(messenger) }
            lock = SendLockChannel.register(messenger)
            CryptoMethodHandler.register(messenger, CryptoRuntime.service(context), CryptoRuntime.worker)
            MediaChannel.register(messenger, context)
            NetworkChannel.register(messenger, context)

            // No Activity exists for this engine, so the reminders channel is registered without
            // one.
            RemindersChannel.register(messenger, context, activity = null)
            if (entryFunction == PREPARE_FUNCTION) {
                videoWorker = VideoChannel.registerForService(messenger, context)
            }
            MethodChannel(messenger, CHANNEL).setMethodCallHandler { call, result ->
                when (call.method) {
                    "endNote" -> {

                        val args = call.arguments as? Map<*, *>
                        val title = args?.get("title") as? String
                        val line = args?.get("line") as? String
                        // Both title and line must be Strings; if either one is missing, any
                        // stored note is cleared.
                        endNote = if (title != null && line != null) title to line else null
                        result.success(null)
                    }
                    "prepared" -> {

                        // The visible app gets the prepared arguments and then a change signal.
                        // Dart then gets the withhold answer.
                        tellOpenApp("prepared", call.arguments)
                        tellOpenApp("changed", null)
                        // With no withhold callback, Dart is told false.
                        result.success(withhold?.invoke() ?: false)
                    }
                    "clearNote" -> { cancelUnsentNote(context); result.success(null) }
                    "notice" -> {

                        val n = Notice.of(call.arguments as? Map<*, *>)
                        // Dropped while the lock is shut. Send progress always uses NOTIFY_ID,
                        // while prepareNotice uses noticeId.
                        if (n != null && !SendLock.isShut()) post(context, NOTIFY_ID, n)
                        result.success(null)
                    }
                    "progress" -> {
                        tellOpenApp("progress", call.arguments)
                        result.success(null)
                    }
                    "done" -> {
                        // The reply goes out before the note and finish, so the Dart side learns
                        // at once whether another round was asked for. When it was, the engine
                        // stays alive and finish is not called.
                        val asked = BackgroundSenders.takeAsked()
                        result.success(asked)

                        tellOpenApp("changed", null)

                        // The note is read and cleared before asked is checked, so a note set in
                        // one round never carries over into the next.
                        val note = endNote
                        endNote = null
                        if (!asked) {

                            if (note != null && !SendLock.isShut()) {
                                Log.i(TAG_TRACE, "note_shown at=${System.currentTimeMillis()}")
                                context.getSystemService(NotificationManager::class.java)
                                    ?.notify(NOTIFY_ID_UNSENT, unsentNote(context, note.first, note.second))
                            }
                            // offline is true only when the argument is exactly true; a missing or
                            // non-Boolean value counts as false.
                            finish(call.argument<Boolean>("offline") == true)
                        }
                    }
                    "changed" -> {

                        tellOpenApp("changed", null)
                        result.success(null)
                    }
                    "prepareNotice" -> {
                        val n = Notice.of(call.arguments as? Map<*, *>)
                        if (n != null && !SendLock.isShut()) post(context, noticeId, n)
                        result.success(null)
                    }

                    "endFacts" -> result.success(
                        mapOf(
                            "job" to (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE),
                            "appVisible" to appVisible,
                            "shut" to SendLock.isShut(),
                        )
                    )
                    else -> result.notImplemented()
                }
            }
            // The entry point runs last, after every channel is registered, so Dart's first calls
            // find their handlers.
            engine.dartExecutor.executeDartEntrypoint(DartExecutor.DartEntrypoint(loader.findAppBundlePath(), ENTRY_LIBRARY, entryFunction))
        }

        // Channels are detached, the video worker is interrupted, and the engine is destroyed.
        // Each field is nulled, so a second call does nothing.
        fun destroy() {
            Log.i(TAG_TRACE, "engine_destroy at=${System.currentTimeMillis()} instance=${System.identityHashCode(this)}")
            keys?.detach(); keys = null
            lock?.detach(); lock = null
            videoWorker?.shutdownNow(); videoWorker = null
            engine?.destroy(); engine = null
        }
    }
}
