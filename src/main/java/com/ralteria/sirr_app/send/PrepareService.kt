package com.ralteria.sirr_app.send

import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import com.ralteria.sirr_app.channel.BackgroundSenders
import com.ralteria.sirr_app.channel.SendLock

/**
 * Foreground service that first runs the engine in prepare mode (`backgroundPrepare`) under its own
 * notice, then hands over to an ordinary send under the send notice — unless the send lock is shut
 * or another background sender is already running.
 *
 * Two engines, two notifications:
 * - [Phase.PREPARING] — the `backgroundPrepare` engine, shown under the prepare notice.
 * - [Phase.SENDING] — the ordinary send engine, shown under the send notice.
 */
class PrepareService : Service(), BackgroundSenders.Running {

    enum class Phase { IDLE, PREPARING, SENDING }

    enum class Next { PREPARE_AGAIN, END }

    private val main by lazy { Handler(Looper.getMainLooper()) }
    private var preparing: BackgroundSend.Engine? = null
    private var sending: BackgroundSend.Engine? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A start while either engine runs starts nothing new. It only raises the asked flag,
        // which keeps the prepare engine withheld or makes a prepare follow the send.
        if (preparing != null || sending != null) {
            askAgain()
            return START_NOT_STICKY
        }
        foreground(
            NOTICE_PREPARE,
            BackgroundSend.Notice.of(intent?.extras),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                // From SDK 35 the prepare phase also claims media processing. The send phase
                // re-enters foreground with data sync alone.
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC or ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROCESSING
            } else {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            },
        )
        active = true
        // Drops any ask left from an earlier run, so only asks made during this run cause a rerun.
        asked = false
        Log.i(TAG, "prepare_start at=${System.currentTimeMillis()}")
        startPreparing(NOTICE_PREPARE)
        return START_NOT_STICKY
    }

    /** Run the engine in prepare mode. [noticeId] is the notification id this run carries. */
    private fun startPreparing(noticeId: Int) {
        phase = Phase.PREPARING
        val engine = BackgroundSend.Engine(
            context = this,
            entryFunction = BackgroundSend.PREPARE_FUNCTION,
            withhold = ::prepared,
            noticeId = noticeId,
            finish = { endNow() },
        )
        engine.start()
        preparing = engine
    }

    /**
     * [BackgroundSend.Engine.withhold]: `true` while a new start has been asked for since the last
     * check; otherwise the hand-over to the send is scheduled and `false` is returned.
     */
    private fun prepared(): Boolean {
        if (takeAsked()) return true
        // Posted so the hand-over runs outside the engine's callback.
        main.post { handOver() }
        return false
    }

    /** Replace the prepare engine with an ordinary send, unless the lock is shut or another sender runs. */
    private fun handOver() {
        preparing?.destroy()
        preparing = null
        if (SendLock.isShut()) {
            endNow()
            return
        }
        // The flag was taken at the last withhold check, so finish sees an ask here only if one
        // arrived since. Otherwise it ends.
        if (BackgroundSenders.anyRunning()) {
            // Another sender is running: ask it to run again and step down.
            SendLock.askAgain()
            BackgroundSenders.askAgain()
            finish(timedOut = false)
            return
        }
        Log.i(TAG, "prepare_to_send at=${System.currentTimeMillis()}")
        foreground(NOTICE_SEND, BackgroundSend.Notice.FIRST, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        // The send notice is up now, so the prepare notice goes.
        getSystemService(NotificationManager::class.java)?.cancel(NOTICE_PREPARE)
        // Only the send phase is passed to started. A prepare run is never registered.
        BackgroundSenders.started(this)
        phase = Phase.SENDING
        sending = BackgroundSend.Engine(
            context = this,
            finish = { main.post { finish(timedOut = false) } },
        ).also { it.start() }
    }

    /** After a send: prepare again if that was asked for meanwhile, otherwise stop. */
    private fun finish(timedOut: Boolean) {
        sending?.destroy()
        sending = null
        BackgroundSenders.finished(this)
        val next = next(takeAsked(), SendLock.isShut(), timedOut)
        when (next) {
            Next.PREPARE_AGAIN -> {
                Log.i(TAG, "prepare_again at=${System.currentTimeMillis()}")
                // The prepare notice was cancelled at hand-over, so the repeat prepare carries the
                // send notice id and the service stays under 4002.
                startPreparing(NOTICE_SEND)
            }
            Next.END -> endNow()
        }
    }

    private fun foreground(id: Int, notice: BackgroundSend.Notice, types: Int) {
        val notification = BackgroundSend.notification(this, notice)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(id, notification, types)
            return
        }
        startForeground(id, notification)
    }

    /**
     * Both timeout overloads end everything at once, without consulting next().
     */
    @Deprecated("Deprecated in Java")
    override fun onTimeout(startId: Int) = endNow()

    override fun onTimeout(startId: Int, fgsType: Int) = endNow()

    /** Stop the service and remove the prepare notice. */
    override fun endNow() {
        Log.i(TAG, "prepare_end at=${System.currentTimeMillis()}")
        release()
        // Cancelled by id because after hand-over the foreground notification is the send one,
        // which stopForeground removes.
        getSystemService(NotificationManager::class.java)?.cancel(NOTICE_PREPARE)
        @Suppress("DEPRECATION")
        stopForeground(true)
        stopSelf()
    }

    override fun onDestroy() {
        release()
        super.onDestroy()
    }

    private fun release() {
        // Runs from both endNow and onDestroy. The nulled fields make a second call destroy
        // nothing. A hand-over or finish still posted would run on the stopped service, so it goes.
        main.removeCallbacksAndMessages(null)
        BackgroundSenders.finished(this)
        preparing?.destroy()
        preparing = null
        sending?.destroy()
        sending = null
        active = false
        phase = Phase.IDLE
    }

    companion object {
        private const val TAG = "SirrSend"
        private const val NOTICE_PREPARE = BackgroundSend.NOTIFY_ID_PREPARE
        /**
         * This is the same id the other send hosts use, so a send shows under one notice.
         */
        private const val NOTICE_SEND = BackgroundSend.NOTIFY_ID

        /** True from a start until the service is released. */
        @Volatile
        var active: Boolean = false
            private set

        @Volatile
        private var phase: Phase = Phase.IDLE

        /** Flag that another run was asked for while this one is busy. */
        fun askAgain() {
            asked = true
            Log.i(TAG, "prepare_asked phase=${phase.name.lowercase()} at=${System.currentTimeMillis()}")
        }

        @Volatile
        private var asked = false

        /**
         * Returns the flag and resets it, so each ask is consumed by one reader.
         */
        private fun takeAsked(): Boolean = asked.also { asked = false }

        /** Prepare again only when asked, the lock is not shut and the run did not time out. */
        fun next(asked: Boolean, shut: Boolean, timedOut: Boolean): Next =
            when {
                // Example: asked=true, shut=false, timedOut=false gives PREPARE_AGAIN. Flipping
                // any one of them gives END.
                asked && !shut && !timedOut -> Next.PREPARE_AGAIN
                else -> Next.END
            }
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
