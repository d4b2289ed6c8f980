package com.ralteria.sirr_app.console

import android.content.Context
import android.media.SoundPool
import android.os.Handler
import android.os.Looper
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSoundPool

/**
 * The phone's sound pool, which Robolectric's never finishes loading: each load of a resource
 * finishes a moment later with status 0, as the phone reports it for the app's raw sounds, and each
 * sound played prints as `sound NAME played`.
 */
@Implements(SoundPool::class)
class PhoneSoundPool : ShadowSoundPool() {
    private val names = HashMap<Int, String>()

    @Implementation
    override fun load(context: Context, resId: Int, priority: Int): Int =
        super.load(context, resId, priority).also { id ->
            names[id] = context.resources.getResourceEntryName(resId)
            Handler(Looper.getMainLooper()).post { notifyResourceLoaded(resId, true) }
        }

    @Implementation(minSdk = 34)
    override fun _play(soundId: Int, left: Float, right: Float, priority: Int, loop: Int, rate: Float, playerId: Int): Int =
        super._play(soundId, left, right, priority, loop, rate, playerId).also { println("sound ${names[soundId]} played") }
}
