/*
 * Bridges a Flutter method channel to Android voice recording and in-memory playback. register
 * builds one VoiceChannel and routes each call to it, turning VoiceAudio.Rejected, missing
 * arguments and other exceptions into channel errors. Other exceptions also cancel any recording.
 * Recording runs MediaRecorder into a pipe whose read end a background thread copies into a byte
 * buffer; stop closes the write end, waits for that thread and validates the bytes with
 * VoiceAudio.check. Playback hands a checked byte array to MediaPlayer through MemorySource, and
 * state reports both sides from the shared fields.
 */
package com.ralteria.sirr_app.channel

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.MediaDataSource
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import com.ralteria.sirr_app.media.VoiceAudio
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.io.IOException

/** Voice-message capture + playback. The checks on a clip live in
 * `media.VoiceAudio`. Clips play from memory: no temp files. */
class VoiceChannel private constructor(
    private val context: Context,
    var activity: Activity?,
) {
    companion object {
        const val NAME = "com.ralteria.sirr_app/voice"
        private const val REQUEST_CODE = 1181

        /**
         * The channel keeps the application context for permission checks and the recorder;
         * activity is a var, so it can be replaced after registration.
         */
        fun register(messenger: BinaryMessenger, appContext: Context, activity: Activity?): VoiceChannel {
            val channel = VoiceChannel(appContext.applicationContext, activity)
            MethodChannel(messenger, NAME).setMethodCallHandler { call, result ->
                try {
                    when (call.method) {
                        "hasMic" -> result.success(channel.hasMic())
                        "requestMic" -> {
                            val act = channel.activity
                            // With no activity to prompt from, or permission already granted, the
                            // reply is immediate and simply reports the current grant.
                            if (act == null || channel.hasMic()) {
                                result.success(channel.hasMic())
                            } else {
                                // One prompt at a time: a second async reply
                                // would hang the first.
                                channel.pendingPermission?.success(false)
                                // This result is answered later by onRequestPermissionsResult, not
                                // here.
                                channel.pendingPermission = result
                                act.requestPermissions(arrayOf(android.Manifest.permission.RECORD_AUDIO), REQUEST_CODE)
                            }
                        }
                        "start" -> {
                            if (!channel.hasMic()) {
                                result.error("NO_PERMISSION", "microphone not allowed", null)
                            } else {
                                // start cancels first, so a second start discards an earlier
                                // unfinished capture.
                                channel.start()
                                result.success(null)
                            }
                        }
                        "stop" -> result.success(channel.stop())
                        "cancel" -> {
                            channel.cancel()
                            result.success(null)
                        }
                        "state" -> result.success(channel.state())
                        "play" -> {
                            // A missing argument throws IllegalArgumentException, which the catch
                            // below reports as INVALID_ARGUMENT.
                            val id = call.argument<String>("id") ?: throw IllegalArgumentException()
                            val bytes = call.argument<ByteArray>("bytes") ?: throw IllegalArgumentException()
                            channel.play(id, bytes)
                            result.success(null)
                        }
                        "stopPlayback" -> {
                            channel.stopPlayback()
                            result.success(null)
                        }
                        "check" -> {
                            val bytes = call.argument<ByteArray>("bytes") ?: throw IllegalArgumentException()
                            // Replies with whatever check returns, the same value stop reports as
                            // durationMs.
                            result.success(VoiceAudio.check(bytes))
                        }
                        else -> result.notImplemented()
                    }
                } catch (r: VoiceAudio.Rejected) {
                    // Rejected is caught before the broader handlers so its own message reaches
                    // the caller.
                    result.error("VOICE_REJECTED", r.message, null)
                } catch (e: IllegalArgumentException) {
                    result.error("INVALID_ARGUMENT", "voice: bad arguments", null)
                } catch (e: Exception) {
                    // This also runs when play fails in prepare or start, so such a failure ends
                    // any recording in progress as well.
                    channel.cancel()
                    result.error("INTERNAL", e.javaClass.simpleName, null)
                }
            }
            return channel
        }
    }

    /**
     * Holds the single unanswered requestMic result, if any.
     */
    private var pendingPermission: MethodChannel.Result? = null
    private var recorder: MediaRecorder? = null
    private var pipeRead: ParcelFileDescriptor? = null
    private var pipeWrite: ParcelFileDescriptor? = null
    private var recorded: ByteArrayOutputStream? = null
    private var reader: Thread? = null
    /**
     * Elapsed-realtime stamp taken after the recorder started; state measures recordingMs from it.
     */
    private var startedAt = 0L
    private var player: MediaPlayer? = null
    private var playingId: String? = null
    private val main = Handler(Looper.getMainLooper())

    /**
     * Must be forwarded from the activity's permission callback; it claims only REQUEST_CODE and
     * reports hasMic rather than reading the grant array.
     */
    fun onRequestPermissionsResult(requestCode: Int): Boolean {
        if (requestCode != REQUEST_CODE) return false
        pendingPermission?.success(hasMic())
        pendingPermission = null
        return true
    }

    private fun hasMic(): Boolean =
        context.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED

    // -- recording ----------------------------------------------------------
    //
    // MediaRecorder writes AAC (ADTS) to the write end of a pipe, and the
    // read end streams the bytes into memory on a thread: the capture never
    // touches a file.

    private fun start() {
        // Releases any previous recorder, pipe and reader before new ones replace the fields.
        cancel()
        val fds = ParcelFileDescriptor.createPipe()
        pipeRead = fds[0]
        pipeWrite = fds[1]
        val buffer = ByteArrayOutputStream()
        recorded = buffer
        val reading = fds[0]
        // The thread reads until end of stream, which comes once stop or cancel releases the
        // recorder and closes the write end.
        reader = Thread({
            try {
                ParcelFileDescriptor.AutoCloseInputStream(reading).use { input ->
                    val chunk = ByteArray(8192)
                    while (true) {
                        val n = input.read(chunk)
                        if (n < 0) break
                        // Locked because stop copies the buffer from another thread. A whole chunk
                        // that would cross the cap is dropped: with MAX_BYTES - 100 already
                        // stored, an 8192-byte read is skipped, but a later 50-byte read still
                        // fits.
                        synchronized(buffer) {
                            // Bytes past the 2 MiB cap are dropped.
                            if (buffer.size() + n <= VoiceAudio.MAX_BYTES) {
                                buffer.write(chunk, 0, n)
                            }
                        }
                    }
                }
            } catch (_: IOException) {
            }
        }, "sirr-voice").also { it.start() }

        @Suppress("DEPRECATION")
        val r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else MediaRecorder()
        // Stored at once, so the cancel after a failed prepare or start releases it.
        recorder = r
        r.setAudioSource(MediaRecorder.AudioSource.MIC)
        r.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS)
        r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        r.setAudioChannels(1)
        r.setAudioSamplingRate(VoiceAudio.SAMPLE_RATE)
        r.setAudioEncodingBitRate(VoiceAudio.BIT_RATE)
        // The recorder stops itself after five minutes.
        r.setMaxDuration(VoiceAudio.MAX_DURATION_MS)
        r.setOutputFile(fds[1].fileDescriptor)
        r.prepare()
        r.start()
        // Stamped only after start succeeded, so a failed prepare leaves no recording time.
        startedAt = SystemClock.elapsedRealtime()
    }

    /**
     * Returns null when nothing was recording or the bytes are rejected; otherwise the bytes and
     * their checked duration.
     */
    private fun stop(): Map<String, Any?>? {
        val r = recorder ?: return null
        recorder = null
        try {
            r.stop() // throws if nothing was captured
        } catch (_: RuntimeException) {
        }
        r.release()
        // The recorder is stopped and released before the write end closes, so the reader sees end
        // of stream after the last encoded bytes.
        pipeWrite?.close()
        pipeWrite = null
        // Waits at most two seconds; if the reader is still running, the copy below takes the lock
        // and may miss trailing bytes.
        reader?.join(2_000)
        reader = null
        pipeRead = null // the input stream owns its descriptor and closed it
        val bytes = recorded?.let { synchronized(it) { it.toByteArray() } }
        recorded = null
        if (bytes == null) return null
        val durationMs = try {
            VoiceAudio.check(bytes)
        } catch (_: VoiceAudio.Rejected) {
            return null // a rejected blob comes back as no clip
        }
        return mapOf("bytes" to bytes, "durationMs" to durationMs)
    }

    /**
     * Same teardown as stop but keeps no bytes; it does nothing when no recording is active.
     */
    private fun cancel() {
        recorder?.let {
            try {
                it.stop()
            } catch (_: RuntimeException) {
            }
            it.release()
        }
        recorder = null
        pipeWrite?.close()
        pipeWrite = null
        reader?.join(2_000)
        reader = null
        pipeRead = null
        recorded = null
    }

    // -- playback ------------------------------------------------------------

    private fun play(id: String, bytes: ByteArray) {
        // Checked before stopPlayback, so a rejected clip throws and leaves the current playback
        // running.
        VoiceAudio.check(bytes)
        stopPlayback()
        val mp = MediaPlayer()
        // Other apps may not capture the playback.
        mp.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .noOtherAppCapture()
                .build()
        )
        mp.setDataSource(MemorySource(bytes))
        // Completion releases the player, so state then reports no id and playing false.
        mp.setOnCompletionListener { stopPlayback() }
        try {
            mp.prepare()
            mp.start()
        } catch (e: Exception) {
            // A clip the player fails on releases it; the error still reaches the caller.
            mp.release()
            throw e
        }
        // Assigned only after start succeeds; a failed clip leaves both fields null from
        // stopPlayback.
        player = mp
        playingId = id
    }

    private fun stopPlayback() {
        player?.release()
        player = null
        playingId = null
    }

    /**
     * recordingMs is elapsed time since start, e.g. started at 10000 and now 12500 gives 2500; it
     * is null when not recording, and positionMs is 0 with no player.
     */
    private fun state(): Map<String, Any?> {
        val p = player
        return mapOf(
            "id" to playingId,
            "playing" to (p?.isPlaying == true),
            "positionMs" to (p?.currentPosition ?: 0),
            "recordingMs" to if (recorder != null) (SystemClock.elapsedRealtime() - startedAt).toInt() else null,
        )
    }

    /** Serves the bytes back as a seekable source. */
    private class MemorySource(private val data: ByteArray) : MediaDataSource() {
        /**
         * For a 100-byte clip, position 96 with size 8 copies 4 bytes and returns 4; position 100
         * returns -1 to mark the end.
         */
        override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
            if (position >= data.size) return -1
            val n = minOf(size.toLong(), data.size - position).toInt()
            System.arraycopy(data, position.toInt(), buffer, offset, n)
            return n
        }

        /**
         * The fixed size lets the player seek anywhere in the clip.
         */
        override fun getSize(): Long = data.size.toLong()

        /**
         * Nothing to free: the array is only read, never closed or cleared.
         */
        override fun close() {}
    }
}
