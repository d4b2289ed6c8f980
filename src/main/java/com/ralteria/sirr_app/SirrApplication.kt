/*
 * Runs process-wide setup: it may start Firebase push, depending on the push settings, syncs
 * background fetch, and supplies the WorkManager configuration.
 */
package com.ralteria.sirr_app

import android.app.Application
import android.util.Log

import androidx.work.Configuration

import com.ralteria.sirr_app.push.BackgroundFetch
import com.ralteria.sirr_app.push.FirebasePush
import com.ralteria.sirr_app.push.PushMode
import com.ralteria.sirr_app.push.PushPrefs

open class SirrApplication : Application(), Configuration.Provider {

    /// Starts Firebase push only when Google push is the effective mode
    /// and Firebase is configured.
    override fun onCreate() {
        super.onCreate()
        if (PushPrefs.effective(this) == PushMode.GOOGLE && FirebasePush.configured()) {
            FirebasePush.start(this)
        }
        // Runs on every process start, whatever push mode is in effect.
        BackgroundFetch.sync(this)
    }

    /**
     * WorkManager reads this configuration, which limits its logging to errors.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder()
            .setMinimumLoggingLevel(Log.ERROR)
            .build()
}
