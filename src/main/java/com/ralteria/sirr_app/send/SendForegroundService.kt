/*
 * Hosts a single send engine: onStartCommand raises the send notice, registers with
 * BackgroundSenders and starts the engine, and the engine's finish callback stops the service
 * through endNow. Cleanup runs in both endNow and onDestroy.
 */
package com.ralteria.sirr_app.send

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import com.ralteria.sirr_app.channel.BackgroundSenders

/** Foreground service that runs one send engine and stops when it ends. */
class SendForegroundService : Service(), BackgroundSenders.Running {

    private var engine: BackgroundSend.Engine? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A start while an engine exists is dropped, so each service instance holds one engine and
        // one registration.
        if (engine != null) return START_NOT_STICKY
        val notification = BackgroundSend.notification(this, BackgroundSend.Notice.of(intent?.extras))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The send notice id, which the other send hosts use too.
            startForeground(BackgroundSend.NOTIFY_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else startForeground(BackgroundSend.NOTIFY_ID, notification)
        BackgroundSenders.started(this)
        engine = BackgroundSend.Engine(this, finish = { endNow() }).also { it.start() }
        return START_NOT_STICKY
    }

    override fun endNow() {
        BackgroundSenders.finished(this)
        engine?.destroy()
        engine = null
        @Suppress("DEPRECATION")
        stopForeground(true)
        stopSelf()
    }

    override fun onDestroy() {
        BackgroundSenders.finished(this)
        // After endNow has run, engine is already null here, so the engine is not destroyed twice.
        engine?.destroy()
        engine = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
