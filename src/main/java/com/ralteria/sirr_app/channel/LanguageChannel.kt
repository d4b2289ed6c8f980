package com.ralteria.sirr_app.channel

import android.app.LocaleManager
import android.content.Context
import android.os.Build
import android.os.LocaleList

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

/**
 * Per-app locale.
 *
 * On API 33+ the choice is written through `LocaleManager.setApplicationLocales`,
 * so the stored choice and the applied per-app locale are one fact.
 *
 * Below 33 there is no per-app locale to set; the choice is kept in shared
 * preferences instead.
 */
object LanguageChannel {
    const val CHANNEL = "com.ralteria.sirr_app/language"

    private const val PREFS = "sirr_language"
    private const val KEY = "choice"

    // The tags Sirr actually speaks; "" means follow the device.
    private val allowed = setOf("", "en", "ar")

    fun register(messenger: BinaryMessenger, context: Context) {
        MethodChannel(messenger, CHANNEL).setMethodCallHandler { call, result ->
            when (call.method) {
                "get" -> {
                    // "perApp" tells the caller whether the OS applies the choice, or it is only
                    // stored in preferences.
                    result.success(
                        mapOf("choice" to get(context), "perApp" to (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)),
                    )
                }
                "set" -> {
                    // A missing choice is treated as "", which means following the device.
                    val choice = call.argument<String>("choice") ?: ""
                    // A value Sirr does not speak is refused, never stored.
                    if (choice !in allowed) {
                        result.error("BAD_CHOICE", "not a language Sirr speaks", null)
                    } else {
                        set(context, choice)
                        result.success(null)
                    }
                }
                else -> result.notImplemented()
            }
        }
    }

    fun get(context: Context): String {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val stored = context.getSystemService(LocaleManager::class.java)
                .applicationLocales
            // Only the first locale's language is read, so "ar-EG" reads as "ar". A locale set
            // outside Sirr, such as "fr", reads as "".
            val tag = if (stored.isEmpty) "" else stored[0].language
            return if (tag in allowed) tag else ""
        }
        // Below 33 the value comes back as stored. The "set" handler only lets allowed tags
        // through.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "") ?: ""
    }

    fun set(context: Context, tag: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // "" clears the override and returns to following the device.
            val locales = if (tag.isEmpty()) LocaleList.getEmptyLocaleList()
                else LocaleList.forLanguageTags(tag)
            context.getSystemService(LocaleManager::class.java).applicationLocales = locales
            return
        }
        // apply() writes to disk later, but a get() right after already sees the new value.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, tag).apply()
    }
}
