package com.ralteria.sirr_app.push

import android.content.Context
import android.content.SharedPreferences
import com.ralteria.sirr_app.crypto.PushTokenSealer

/**
 * Where a user's notification preference lives on this device: the chosen
 * [PushMode] and the "show sender name in notification" toggle.
 *
 * [effective] applies the default: a user who never chose anything gets
 * Google push where it will actually work (Google Play services + carried push
 * tokens) and periodic polling everywhere else ([defaultFor]).
 */
object PushPrefs {
    /**
     * Renaming the file or key names orphans stored settings; they would then read back as unset
     * and fall to the defaults.
     */
    private const val FILE = "sirr_push"
    private const val MODE = "mode"
    private const val SHOW_SENDER = "show_sender"

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /** The explicitly chosen mode, or null when the user never made a choice. */
    fun chosen(context: Context): PushMode? = PushMode.of(prefs(context).getString(MODE, null))

    /** The mode actually in force — the chosen one, else the default. */
    fun effective(context: Context): PushMode = defaultFor(chosen(context), googlePossible(context))

    /**
     * The default rule: any explicit choice wins; no choice becomes Google push
     * when [googlePossible], and periodic polling when not. "Off" is never the
     * default.
     */
    fun defaultFor(chosen: PushMode?, googlePossible: Boolean): PushMode =
        chosen ?: if (googlePossible) PushMode.GOOGLE else PushMode.PERIODIC

    /**
     * Google wakeup is possible here: Google Play services present, a FCM config
     * in the APK, and at least one carried key.
     */
    fun googlePossible(context: Context): Boolean =
        FirebasePush.playServices(context) &&
            FirebasePush.configured() &&
            PushTokenSealer.carriedKeys().isNotEmpty()

    fun setMode(
        context: Context,
        mode: PushMode,
    ) {
        // apply() updates the in-memory copy at once and writes to disk later, so an immediate
        // effective() already sees the new mode.
        prefs(context).edit().putString(MODE, mode.wire).apply()
    }

    /** "Show sender name in notification" — default off. */
    fun showSender(context: Context): Boolean = prefs(context).getBoolean(SHOW_SENDER, false)

    fun setShowSender(
        context: Context,
        value: Boolean,
    ) {
        prefs(context).edit().putBoolean(SHOW_SENDER, value).apply()
    }

    /** Reset to defaults. */
    fun clear(context: Context) {
        // Clearing removes the mode key, so effective() falls back to defaultFor, never to OFF.
        prefs(context).edit().clear().apply()
    }
}
