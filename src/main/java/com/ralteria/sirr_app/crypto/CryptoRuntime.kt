/*
 * Holds one process-wide crypto service and a single daemon thread for crypto work.
 */
package com.ralteria.sirr_app.crypto

import android.content.Context
import com.ralteria.sirr_app.storage.LocalAccountWipe
import com.ralteria.sirr_app.storage.SirrCryptoDatabase
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object CryptoRuntime {
    const val WORKER_THREAD_NAME = "sirr-crypto"

    val worker: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, WORKER_THREAD_NAME).apply { isDaemon = true }
    }

    @Volatile private var service: SirrCryptoService? = null

    /**
     * The volatile read skips the lock once the service exists, and the second check inside the
     * lock stops two threads from building two services; contexts passed after the first call are
     * ignored.
     */
    fun service(context: Context): SirrCryptoService = service ?: synchronized(this) {
        service ?: LibsignalCryptoService(
            databaseWipe = { LocalAccountWipe.wipe(context) },
            databaseOpener = { SirrCryptoDatabase.open(context.applicationContext) },
        ).also { service = it }
    }
}
