/*
 * Checks chat sounds two ways: through the channel, as Dart sees them, and through ChatSoundPlayer
 * directly, with the shadow sound pool reporting loads. Play answers why nothing played, an
 * unknown or missing kind is BAD_KIND, and each kind may be reloaded once.
 */
package com.ralteria.sirr_app.channel

import android.media.AudioManager
import android.media.SoundPool
import com.ralteria.sirr_app.MainActivity
import com.ralteria.sirr_app.R
import com.ralteria.sirr_app.console.Dart
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ChatSoundChannelTest {
    @Test
    fun soundsAnswerWhyTheyDidNotPlayAndReloadOnce() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        fun call(method: String, kind: String?) = Dart.call(Dart.engine(1), ChatSoundChannel.CHANNEL, method, mapOf("kind" to kind)).toString()
        // No load has been reported to the pool here, so send answers "not loaded" instead of
        // playing.
        assertEquals("ok \"not loaded\"", call("play", "send"))
        assertEquals("error BAD_KIND not a sound Sirr has", call("play", "boom"))
        assertEquals("ok \"reloading\"", call("reload", "send"))
        // A second reload of the same kind finds its one retry used up.
        assertEquals("ok \"no retry left\"", call("reload", "send"))
        assertEquals("error BAD_KIND not a sound Sirr has", call("reload", null))
        // ringer 2 is AudioManager.RINGER_MODE_NORMAL, the default on the test phone.
        assertEquals("ok {\"ringer\":2,\"dnd\":1}", call("state", null))
    }

    /** The phone's sound pool reports each load as it finishes. */
    @Test
    fun playerPlaysLoadedSoundsOnANormalRingerOnly() {
        val app = RuntimeEnvironment.getApplication()
        val player = ChatSoundPlayer(app)
        // The player's private pool is read by reflection so that its shadow can report loads
        // finishing.
        val pool = shadowOf(ReflectionHelpers.getField<SoundPool>(player, "pool"))
        pool.notifyResourceLoaded(R.raw.sirr_chat_send, true)
        pool.notifyResourceLoaded(R.raw.sirr_chat_receive, false)
        // Only send loaded, so only send plays; receive answers "load failed 1" after its failed
        // load.
        assertEquals(listOf("played", "load failed 1"), listOf(player.play("send"), player.play("receive")))
        assertEquals(true, pool.wasResourcePlayed(R.raw.sirr_chat_send))
        player.reload("receive")
        // After a reload, receive waits on a new load and answers "not loaded" again.
        assertEquals("not loaded", player.play("receive"))
        app.getSystemService(AudioManager::class.java).ringerMode = AudioManager.RINGER_MODE_VIBRATE
        // Vibrate mode is 1, answered as "ringer 1": even a loaded sound plays only on a normal
        // ringer.
        assertEquals("ringer 1", player.play("send"))
    }
}
