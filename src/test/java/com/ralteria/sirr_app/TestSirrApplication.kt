package com.ralteria.sirr_app

import android.hardware.biometrics.BiometricManager
import android.provider.MediaStore
import androidx.work.Configuration
import dalvik.system.CloseGuard
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import androidkeystore.AndroidKeyStoreProvider
import androidmediastore.MediaStoreProvider
import com.ralteria.sirr_app.console.Dart
import org.robolectric.Robolectric
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * The application Robolectric starts in place of the manifest's (its "Test" naming rule), for tests
 * and the start console alike: the host's parts are put in place before the app's own start runs —
 * the stand-in Android Keystore and media store, WorkManager's test instance (work runs when the host
 * says so), the media player's clip length, and [Dart] as the Dart side of every engine, engines
 * numbered from 1 again.
 */
class TestSirrApplication : SirrApplication() {
    override fun onCreate() {
        // A release build's process: CloseGuard reports no leaks (each test's WorkManager database stays open).
        CloseGuard.setEnabled(false)
        AndroidKeyStoreProvider.install()
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
        WorkManagerTestInitHelper.initializeTestWorkManager(
            this,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
        Dart.reset()
        // The phone's media player: no codec decodes here, so every source plays as a one-minute clip.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        // The phone has no biometric hardware.
        Shadow.extract<ShadowBiometricManager>(getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
        super.onCreate()
    }
}
