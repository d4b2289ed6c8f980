package com.ralteria.sirr_app.channel

import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import com.ralteria.sirr_app.R

/// Loads the chat sounds into a SoundPool and plays them when the ringer allows.
class ChatSoundPlayer(private val context: Context) {
    /**
     * At most two sounds play at once.
     */
    private val pool: SoundPool = SoundPool.Builder()
        .setMaxStreams(2)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .noOtherAppCapture()
                .build(),
        )
        .build()
    // Load outcomes, filled by the listener as the files arrive.
    private val loaded: MutableSet<Int> = mutableSetOf()
    /**
     * Sample ID to the non-zero status its load reported.
     */
    private val failed: MutableMap<Int, Int> = mutableMapOf()
    /**
     * Kind to current sample ID; a reload replaces the entry with a new ID.
     */
    private val ids: MutableMap<String, Int> = mutableMapOf()
    // One re-load per sound.
    private val reloaded: MutableSet<String> = mutableSetOf()
    private val audio: AudioManager = context.getSystemService(AudioManager::class.java)
    private val nm: NotificationManager = context.getSystemService(NotificationManager::class.java)

    init {
        // Status 0 is a successful load. Entries are keyed by sample ID, so results for an
        // unloaded sample never match a reloaded one.
        pool.setOnLoadCompleteListener { _, sampleId, status ->
            if (status == 0) loaded.add(sampleId) else failed[sampleId] = status
        }
        // load returns the ID at once; the sound is not playable until the listener reports it.
        ids["send"] = pool.load(context, R.raw.sirr_chat_send, 1)
        ids["receive"] = pool.load(context, R.raw.sirr_chat_receive, 1)
    }

    /**
     * "played", or why not. Returns null for a sound the channel has never heard
     * of.
     */
    fun play(kind: String?): String? {
        // A null or unknown kind has no ID and gives null.
        val soundId = ids[kind] ?: return null
        ChatSoundChannel.rawFor(kind) ?: return null
        // The reason carries the mode number, e.g. "ringer 1" for vibrate.
        if (!ChatSoundChannel.ringerAllows(audio.ringerMode)) return "ringer ${audio.ringerMode}"
        return when {
            // A reported failure wins over "not loaded".
            failed.containsKey(soundId) -> "load failed ${failed[soundId]}"
            !loaded.contains(soundId) -> "not loaded"
            else -> if (pool.play(soundId, 1f, 1f, 1, 0, 1f) == 0) "play returned 0" else "played"
        }
    }

    /// Load a sound again, once per kind. Null means the kind is not one of our sounds.
    fun reload(kind: String?): String? {
        val raw = ChatSoundChannel.rawFor(kind) ?: return null
        // rawFor only matches non-null kinds. The one retry is spent on the first call, whether or
        // not the first load failed.
        if (!reloaded.add(kind!!)) return "no retry left"
        // The old sample is unloaded and its failure dropped before the new load.
        ids[kind]?.let {
            failed.remove(it)
            pool.unload(it)
        }
        ids[kind] = pool.load(context, raw, 1)
        return "reloading"
    }

    /// Ringer mode and interruption filter, for the diagnostic.
    fun state(): Map<String, Int> =
        mapOf(
            "ringer" to audio.ringerMode,
            "dnd" to nm.currentInterruptionFilter,
        )
}
