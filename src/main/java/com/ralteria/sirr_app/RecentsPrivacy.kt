package com.ralteria.sirr_app

import android.app.Activity
import android.os.Build
import android.view.WindowManager

/// Computes whether the activity's window gets `FLAG_SECURE`, from the
/// secure setting, the hide-in-recents setting and whether the app is away.
class RecentsPrivacy(private val activity: Activity) {

    /// Secure by default until Dart says otherwise.
    var secure = true
        set(value) {
            field = value
            apply()
        }

    var hiddenInRecents = false
        set(value) {
            field = value
            // From API 33 the recents screenshot can be turned off directly;
            // below that, apply() falls back to `FLAG_SECURE` while the app
            // is away.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                activity.setRecentsScreenshotEnabled(!hiddenInRecents)
            }
            apply()
        }

    fun onPause() {
        away = true
        apply()
    }

    fun onResume() {
        away = false
        apply()
    }

    /**
     * Set only by onPause and onResume. It starts false because the activity has not yet been
     * paused.
     */
    private var away = false

    private fun apply() {
        // Applies below API 33 only. With secure off and hidden on, the flag is cleared while
        // resumed and set while paused. From API 33, guarded is always false.
        val guarded = hiddenInRecents && away && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
        if (secure || guarded) {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }
}
