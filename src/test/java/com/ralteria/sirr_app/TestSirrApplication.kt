package com.ralteria.sirr_app

import android.app.Application
import android.provider.MediaStore
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import androidkeystore.AndroidKeyStoreProvider
import androidmediastore.MediaStoreProvider
import com.ralteria.sirr_app.console.Dart
import org.robolectric.Robolectric

/**
 * The application Robolectric starts in place of the manifest's (its "Test" naming rule), for tests
 * and the start console alike: the host's parts are put in place before the app's own start runs —
 * the stand-in Android Keystore, WorkManager's test instance (work runs when the host says so), and
 * [Dart] as the Dart side of every engine, engines numbered from 1 again.
 */
class TestSirrApplication : Application() {
    override fun onCreate() {
        AndroidKeyStoreProvider.install()
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
        WorkManagerTestInitHelper.initializeTestWorkManager(
            this,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
        Dart.reset()
        super.onCreate()
    }
}
