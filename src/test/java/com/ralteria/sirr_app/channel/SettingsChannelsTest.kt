/*
 * Calls four settings channels, each named "com.ralteria.sirr_app/" plus a short name, and
 * compares the reply rendered as text. A success reads "ok" followed by JSON of the value; a
 * failure reads "error" followed by the code and message. Each test sets up its own activity,
 * whose engine 1 answers.
 */
package com.ralteria.sirr_app.channel

import com.ralteria.sirr_app.MainActivity
import com.ralteria.sirr_app.R
import com.ralteria.sirr_app.console.Dart
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.fakes.RoboSplashScreen
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

/** Language, splash theme, biometric unlock and emoji glyphs, each through the launcher's engine. */
@RunWith(RobolectricTestRunner::class)
class SettingsChannelsTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun call(channel: String, method: String, args: Map<String, Any>? = null) =
        Dart.call(Dart.engine(1), "com.ralteria.sirr_app/$channel", method, args).toString()

    @Test
    fun languageIsArabicEnglishOrTheDevices() {
        // An empty choice means following the device's language, and perApp reads true in each
        // answer here.
        assertEquals("ok {\"choice\":\"\",\"perApp\":true}", call("language", "get"))
        call("language", "set", mapOf("choice" to "ar"))
        assertEquals("ok {\"choice\":\"ar\",\"perApp\":true}", call("language", "get"))
        // A choice outside the supported languages is refused with BAD_CHOICE and a message.
        assertEquals("error BAD_CHOICE not a language Sirr speaks", call("language", "set", mapOf("choice" to "fr")))
        // Setting the empty choice goes back to the device default, which reads back as "".
        call("language", "set", mapOf("choice" to ""))
        assertEquals("ok {\"choice\":\"\",\"perApp\":true}", call("language", "get"))
    }

    @Test
    fun splashThemeIsSetOnSdk35() {
        assertEquals("ok true", call("splash_theme", "set", mapOf("theme" to "dark")))
        // The dark theme name maps to the LaunchTheme.Dark style on the activity's splash screen.
        assertEquals(R.style.LaunchTheme_Dark, (activity.splashScreen as RoboSplashScreen).splashScreenTheme)
        assertEquals("error BAD_THEME not a theme Sirr has", call("splash_theme", "set", mapOf("theme" to "blue")))
    }

    @Test
    fun biometricsAreUnavailableWithoutHardware() {
        assertEquals("ok false", call("app_lock_biometric", "available"))
        // With no hardware, authenticate also answers false.
        assertEquals("ok false", call("app_lock_biometric", "authenticate"))
    }

    @Test
    fun aBiometricThatDoesNotMatchLeavesThePromptOpenAndAnErrorAnswersFalse() {
        Shadow.extract<ShadowBiometricManager>(activity.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        // waitMs = 0 returns the pending reply so that the prompt can be driven through the shadow
        // afterwards.
        val reply = Dart.call(Dart.engine(1), AppLockBiometricChannel.CHANNEL, "authenticate", waitMs = 0)
        ShadowBiometricPrompt.failCurrentSessionOnce()
        Dart.runUntil(0) { false }
        // A failed match does not end the session, so nothing has been answered yet.
        assertEquals("pending", reply.toString())
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "cancelled")
        // Waits up to a second for the cancel error to be answered as false.
        Dart.runUntil(1_000) { reply.line != null }
        assertEquals("ok false", reply.toString())
    }

    @Test
    fun emojiGlyphsAnswerOneEach() {
        // One boolean per emoji, in order; the empty string is the only one not drawable.
        assertEquals("ok [true,false,true]", call("emoji_glyphs", "drawable", mapOf("emoji" to listOf("a", "", "\uD83D\uDE00"))))
        assertEquals("error BAD_ARGS no emoji list", call("emoji_glyphs", "drawable"))
        // build answers one string made of two parts joined by "|".
        assertEquals("ok \"robolectric|35\"", call("emoji_glyphs", "build"))
    }
}
