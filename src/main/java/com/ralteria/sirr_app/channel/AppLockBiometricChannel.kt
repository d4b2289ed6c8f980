/*
 * Exposes two calls to Dart for the app-lock screen. "available" reports whether strong biometrics
 * can be used right now. "authenticate" shows the system BiometricPrompt and replies true or
 * false. authenticate first rechecks available and answers false without showing a prompt when
 * that check fails. The handler keeps the Activity it was built with, which the prompt needs as
 * its context.
 */
package com.ralteria.sirr_app.channel

import android.app.Activity
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** Biometric check for the app-lock screen, backed by Android's prompt. */
class AppLockBiometricChannel(private val activity: Activity) : MethodChannel.MethodCallHandler {

    companion object {
        const val CHANNEL = "com.ralteria.sirr_app/app_lock_biometric"
        fun register(messenger: BinaryMessenger, activity: Activity) {
            MethodChannel(messenger, CHANNEL).setMethodCallHandler(AppLockBiometricChannel(activity))
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "available" -> result.success(available())
            "authenticate" -> authenticate(result)
            else -> result.notImplemented()
        }
    }

    /**
     * Returns false below Android 10 or when the system service is absent. From Android 11 only
     * strong (Class 3) sensors count, while Android 10 uses the older no-argument check.
     */
    private fun available(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
        val mgr = activity.getSystemService(BiometricManager::class.java) ?: return false
        val status = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            mgr.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        } else {
            @Suppress("DEPRECATION")
            mgr.canAuthenticate()
        }
        return status == BiometricManager.BIOMETRIC_SUCCESS
    }

    private fun authenticate(result: MethodChannel.Result) {
        if (!available()) {
            result.success(false)
            return
        }
        // Only the prompt's outcome reaches Dart, and only once.
        // `executor` runs the callback on the main thread.
        val executor = activity.mainExecutor
        // The local answer function and the prompt callbacks share this flag. The first of
        // success, error or the negative button sends the reply, and any later one is dropped,
        // because a Result takes a single reply.
        var answered = false
        fun answer(ok: Boolean) {
            if (answered) return
            answered = true
            result.success(ok)
        }
        val builder = BiometricPrompt.Builder(activity)
            .setTitle("Unlock Sirr")
            // The negative button answers false.
            .setNegativeButton("Use code", executor) { _, _ -> answer(false) }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            builder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        }
        val prompt = builder.build()

        prompt.authenticate(
            CancellationSignal(),
            executor,
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(r: BiometricPrompt.AuthenticationResult?) = answer(true)
                // A rejected finger or face keeps the prompt open, so no reply is sent yet.
                override fun onAuthenticationFailed() { /* stay, let the user retry */ }
                override fun onAuthenticationError(code: Int, msg: CharSequence?) = answer(false)
            },
        )
    }
}
