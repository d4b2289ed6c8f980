/*
 * Handles a single "set" call from Dart that maps a theme name to a launch style and applies it to
 * the activity's splash screen. styleFor turns the name into a style resource id, or null for
 * anything else. register replies with an error for unknown names and false below API 33.
 * Otherwise it applies the style on the UI thread and then replies true.
 */
package com.ralteria.sirr_app.channel

import android.app.Activity
import android.os.Build
import com.ralteria.sirr_app.R
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

/**
 * Lets Dart set the splash screen theme ("system", "light" or "dark") so the
 * launch background follows the in-app theme.
 */
object SplashThemeChannel {
    const val CHANNEL = "com.ralteria.sirr_app/splash_theme"

    fun styleFor(theme: String?): Int? = when (theme) {
        "system" -> R.style.LaunchTheme_System
        "light" -> R.style.LaunchTheme_Light
        "dark" -> R.style.LaunchTheme_Dark
        else -> null
    }

    fun register(messenger: BinaryMessenger, activity: Activity) {
        MethodChannel(messenger, CHANNEL).setMethodCallHandler { call, result ->
            if (call.method != "set") {
                result.notImplemented()
                return@setMethodCallHandler
            }
            val style = styleFor(call.argument<String>("theme"))
            // This also covers a missing theme argument, because styleFor maps null to null.
            if (style == null) {
                result.error("BAD_THEME", "not a theme Sirr has", null)
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                // Setting the splash screen theme needs API 33.
                result.success(false)
            } else {
                // The reply is sent only after the theme has been set on the UI thread.
                activity.runOnUiThread {
                    activity.splashScreen.setSplashScreenTheme(style)
                    result.success(true)
                }
            }
        }
    }
}
