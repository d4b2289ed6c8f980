/*
 * Turns a video file into a small H.264/AAC mp4 no larger than MAX_BYTES, and checks video bytes
 * before they are used. compress reads the input's length, takes its first bitrate from
 * bitrateFor, and runs transform once per pass on a worker thread. Recording stores the video
 * encoder in lastVideoEncoder during a pass, and compress reads it once transform returns.
 * nextPass derives each later pass from the last output size and the pass history, and check
 * validates the final bytes. lastPasses, lastPassLog and lastVideoEncoder live in the object, so
 * concurrent calls share them; thumbnail also runs check first, and Memory lets both read from a
 * byte array.
 */
package com.ralteria.sirr_app.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.MediaCodecInfo
import android.media.MediaDataSource
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.metrics.LogSessionId
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.effect.Presentation
import androidx.media3.transformer.AudioEncoderSettings
import androidx.media3.transformer.Codec
import androidx.media3.transformer.Composition
import androidx.media3.transformer.DefaultEncoderFactory
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.InAppMp4Muxer
import androidx.media3.transformer.Transformer
import androidx.media3.transformer.VideoEncoderSettings
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

// Turns a picked video into a small h.264/AAC mp4 that fits [MAX_BYTES],
// and checks every video, sent or received, before it is used.
object VideoPipeline {
    /**
     * Largest coded width or height, before rotation, that check accepts.
     */
    const val MAX_EDGE = 1920
    /**
     * Output short side for passes one and two; Presentation scales the frame so its shorter edge
     * has this length.
     */
    private const val SHORT_SIDE = 720

    /**
     * Frame short side of the fourth pass, and the floor below which nextPass stops shrinking an
     * encoder that ignores the bitrate.
     */
    const val LAST_SHORT_SIDE = 360
    const val LAST_AUDIO_BITS = 64_000
    private const val AUDIO_BITS = 96_000
    /**
     * Floor for the bitrate asked of passes one to three; bitrateFor returns null below it.
     */
    private const val MIN_VIDEO_BITS = 300_000
    const val LAST_MIN_VIDEO_BITS = 150_000
    /**
     * Ceiling for the first pass. A 30 s clip works out to about 4,154,228 bits/s, which is cut to
     * this value.
     */
    private const val MAX_VIDEO_BITS = 2_500_000
    /**
     * Frame short side of the third pass.
     */
    private const val SMALLER_SHORT_SIDE = 480

    /** Share of [MAX_BYTES] the last pass aims for. */
    const val LAST_AIM = 0.85

    /** Largest video, in bytes, that may be sent. */
    const val MAX_BYTES = 16 * 1024 * 1024

    /**
     * The wording matches MAX_DURATION_MS: 2 × 60 × 1000 ms is two minutes.
     */
    const val TOO_LONG = "that video is longer than 2 minutes"

    /**
     * Longest input compress accepts; check uses the longer MAX_RECEIVED_DURATION_MS limit.
     */
    const val MAX_DURATION_MS = 2 * 60 * 1000L

    /** Longest video accepted when checking one. */
    internal const val MAX_RECEIVED_DURATION_MS = 5 * 60 * 1000L

    /**
     * Once pass reaches this, nextPass returns null and compress rejects the video.
     */
    const val MAX_PASSES = 4

    /** How many passes the last [compress] took. Last writer wins. */
    @Volatile var lastPasses: Int = 0
        /**
         * Only compress writes this, once per pass before that pass runs.
         */
        private set

    /** What each pass of the last [compress] asked for and produced.
     *  Last writer wins, as above. */
    @Volatile var lastPassLog: List<PassRecord> = emptyList()
        private set

    /**
     * One record per pass, in order. ignoresBitrate and nextPass compare neighbouring entries.
     */
    class PassRecord(
        val pass: Int,
        val askedVideoBits: Int,
        val audioBits: Int,
        val shortSide: Int,
        val sizeBytes: Long,
        /** The produced file's display size. */
        val width: Int,
        val height: Int,
        /** Wall time of the pass. */
        val millis: Long,
        /** What the video encoder was configured with and what it made;
         *  null when no encoder was recorded. */
        val encoder: EncoderConfig? = null,
    )

    /** The video encoder's configured output format and the transformer's
     *  report on what it made in one pass. */
    class EncoderConfig(
        val codec: String,
        val configuredBits: Int,
        val width: Int,
        val height: Int,
        val frameRate: Float,
        val codecs: String?,
        /** The transformer's video conversion process. */
        val conversion: Int,
        val madeBits: Int,
    )

    /**
     * width and height are display sizes, with rotation applied, taken from check.
     */
    class Video(
        val bytes: ByteArray,
        val width: Int,
        val height: Int,
        val durationMs: Long,
        val passes: Int = 1,
    )

    /**
     * Each message is a short phrase saying why the video was refused.
     */
    class Rejected(message: String) : Exception(message)

    /**
     * mkdirs creates the directory if it is missing; its result is not checked.
     */
    fun scratch(context: Context) =
        File(context.noBackupFilesDir, "video-scratch").also { it.mkdirs() }

    /** The video bitrate that fills 95% of [MAX_BYTES] over [durationMs],
     *  or `null` when that falls below [MIN_VIDEO_BITS]. */
    fun bitrateFor(durationMs: Long): Int? {
        // With no usable length there is nothing to divide by, so the ceiling is returned.
        if (durationMs <= 0) return MAX_VIDEO_BITS
        // Bits available per second minus audio. For 60 s: 134,217,728 × 0.95 / 60 ≈ 2,125,114,
        // minus 96,000 gives 2,029,114.
        val rate = (MAX_BYTES * 8 * 0.95 / (durationMs / 1000.0) -
            AUDIO_BITS).toInt()
        if (rate < MIN_VIDEO_BITS) return null
        return rate.coerceAtMost(MAX_VIDEO_BITS)
    }

    /** Transcodes [input] until the result fits in [MAX_BYTES], in at most
     *  [MAX_PASSES] passes. [input] is deleted either way. */
    fun compress(context: Context, input: File): Video {
        // The nanoTime suffix gives each call its own output name in the shared directory.
        val scratch = scratch(context)
        val out = File(scratch, "out-${System.nanoTime()}.mp4")
        // Cleared before any work, so a call that is rejected early leaves no figures from an
        // earlier call.
        lastPasses = 0
        lastPassLog = emptyList()
        try {
            // The metadata duration is in milliseconds. If it is missing or not a number, the
            // input is refused.
            val duration = MediaMetadataRetriever().use {
                it.setDataSource(input.absolutePath)
                it.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    ?.toLongOrNull() ?: throw Rejected("that is not a video")
            }
            if (duration > MAX_DURATION_MS) throw Rejected(TOO_LONG)

            // Transcode, measure the result, and retry with smaller
            // settings while it is still too large.
            var nextPass: Next? = bitrateFor(duration)
                ?.let { Next.Pass(it, SHORT_SIDE, AUDIO_BITS) }
                ?: throw Rejected("that video is too long to send")
            val passes = ArrayList<PassRecord>()
            var pass = 0
            while (true) {
                val step = nextPass
                // Both outcomes of nextPass that end the loop arrive here: null (out of passes)
                // and Refuse.
                if (step !is Next.Pass) throw Rejected("that video is still larger than 16 MB")
                pass++
                lastPasses = pass
                // Removes the previous pass's output so the transformer writes a fresh file.
                out.delete()
                val startedAt = System.nanoTime()
                // Blocks until the pass finishes or fails. A failed or timed-out pass throws
                // Rejected, and the finally block deletes both files.
                val conversion = transform(context, input, out, step.videoBits,
                    shortSide = step.shortSide, audioBits = step.audioBits)
                // Measured from the produced file. A 1280×720 stream with rotation 90 is recorded
                // as 720×1280.
                val (w, h) = MediaMetadataRetriever().use {
                    it.setDataSource(out.absolutePath)
                    shownSize(
                        it.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                            ?.toIntOrNull() ?: 0,
                        it.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                            ?.toIntOrNull() ?: 0,
                        it.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
                            ?.toIntOrNull() ?: 0,
                    )
                }
                // Set by Recording during this transform. It is null when no video encoder was
                // created.
                val made = lastVideoEncoder
                passes += PassRecord(pass, step.videoBits, step.audioBits, step.shortSide,
                    out.length(), w, h, (System.nanoTime() - startedAt) / 1_000_000,
                    made?.let {
                        EncoderConfig(it.first, it.second.averageBitrate,
                            it.second.width, it.second.height, it.second.frameRate,
                            it.second.codecs, conversion.videoConversionProcess,
                            conversion.averageVideoBitrate)
                    })
                // Published after every pass, so the log still shows earlier passes if a later one
                // throws.
                lastPassLog = passes.toList()
                // The only exit with a result. Larger output goes on to nextPass.
                if (out.length() <= MAX_BYTES) break
                nextPass = nextPass(pass, step.videoBits, step.audioBits,
                    out.length(), duration, passes)
            }
            // The finished bytes are validated with the same rules as any other video, and the
            // display size and duration come from that check.
            val bytes = out.readBytes()
            val checked = check(bytes)
            // Deleting again in finally does no harm; File.delete just returns false for a missing
            // file.
            input.delete(); out.delete()
            return Video(bytes, checked.first, checked.second, checked.third, pass)
        } finally {
            input.delete(); out.delete()
        }
    }

    /** True when a later pass at the same frame size was asked for at most
     *  70% of the bitrate and still came out at least 90% as large. */
    fun ignoresBitrate(history: List<PassRecord>): Boolean =
        history.zipWithNext().any { (before, after) ->
            val sameFrame = before.shortSide == after.shortSide
            // Example: asked 1,000,000 then 650,000 (at most 700,000). If the size went from 20 MB
            // to 18.5 MB (at least 18 MB), the pair counts.
            val gaveItLess = after.askedVideoBits <= before.askedVideoBits * 0.7
            val gotMoreBack = after.sizeBytes >= before.sizeBytes * 0.9
            sameFrame && gaveItLess && gotMoreBack
        }

    /**
     * floorMod makes −90 and 270 swap the sides as 90 does, and keeps 180 unswapped.
     */
    fun shownSize(width: Int, height: Int, rotation: Int): Pair<Int, Int> =
        if (Math.floorMod(rotation, 180) == 90) Pair(height, width) else Pair(width, height)

    /** Settings for the pass after [pass]: [Next.Refuse] when even the
     *  smallest settings cannot fit, `null` when out of passes. */
    fun nextPass(
        pass: Int,
        askedVideoBits: Int,
        audioBits: Int,
        sizeBytes: Long,
        durationMs: Long,
        history: List<PassRecord> = emptyList(),
    ): Next? {
        // pass is the number of passes already run, so this allows at most MAX_PASSES.
        if (pass >= MAX_PASSES) return null
        val seconds = durationMs / 1000.0

        // An encoder that ignores the bitrate can only be made smaller by
        // shrinking the frame.
        if (ignoresBitrate(history)) {
            // history.last() is the pass just run. From 720 it moves to 480 with at least the same
            // bitrate, then to 360 with the last-pass minimums. Already at 360, it returns null
            // and compress gives up.
            return when {
                history.last().shortSide > SMALLER_SHORT_SIDE ->
                    Next.Pass(maxOf(MIN_VIDEO_BITS, askedVideoBits), SMALLER_SHORT_SIDE, AUDIO_BITS)
                history.last().shortSide > LAST_SHORT_SIDE ->
                    Next.Pass(LAST_MIN_VIDEO_BITS, LAST_SHORT_SIDE, LAST_AUDIO_BITS)
                else -> null
            }
        }

        // How much more video the encoder made than it was asked for.
        val shrink = (sizeBytes * 8 / seconds - audioBits).coerceAtLeast(1.0) /
            askedVideoBits
        // From pass two on, projects the smallest settings at the same ratio. For 120 s at 1.33,
        // (150,000 × 1.33 + 64,000) × 120 / 8 ≈ 3,952,500 bytes fits; a result over MAX_BYTES
        // means Refuse.
        if (pass >= 2 &&
            !((LAST_MIN_VIDEO_BITS * shrink + LAST_AUDIO_BITS) * seconds / 8 <=
                MAX_BYTES.toDouble())
        ) return Next.Refuse

        // Size relative to a 95% target. 20,971,520 / 15,938,355 ≈ 1.316, so 2,029,114 asked
        // becomes about 1,541,900.
        val overshoot = sizeBytes.toDouble() / (MAX_BYTES * 0.95)
        // Pass one shrinks only the bitrate. Pass two also drops the frame to 480. Later passes
        // aim at 85%: for 60 s at ratio 1.33, (1,901,418 − 64,000) / 1.33 ≈ 1,381,500.
        return when (pass) {
            1 -> Next.Pass(maxOf(MIN_VIDEO_BITS,
                (askedVideoBits / overshoot).toInt()), SHORT_SIDE, AUDIO_BITS)
            2 -> Next.Pass(maxOf(MIN_VIDEO_BITS,
                (askedVideoBits / overshoot).toInt()), SMALLER_SHORT_SIDE, AUDIO_BITS)
            else -> Next.Pass(
                maxOf(LAST_MIN_VIDEO_BITS,
                    ((MAX_BYTES * 8 * LAST_AIM / seconds - LAST_AUDIO_BITS) / shrink).toInt()),
                LAST_SHORT_SIDE, LAST_AUDIO_BITS)
        }
    }

    /**
     * compress treats Refuse and null alike. Refuse marks that the size model rules out a fit, and
     * null marks that no passes remain.
     */
    sealed interface Next {
        data class Pass(
            val videoBits: Int,
            val shortSide: Int,
            val audioBits: Int,
        ) : Next
        data object Refuse : Next
    }

    /** Passes everything through to [base], remembering the video encoder
     *  it creates. */
    private class Recording(private val base: Codec.EncoderFactory) : Codec.EncoderFactory {

        /**
         * Audio encoders are passed through without being recorded.
         */
        override fun createForAudioEncoding(format: Format, logSessionId: LogSessionId?): Codec =
            base.createForAudioEncoding(format, logSessionId)

        override fun createForVideoEncoding(
            format: Format,
            logSessionId: LogSessionId?,
        ): Codec {
            val codec = base.createForVideoEncoding(format, logSessionId)
            // Written on the transformer's thread. compress reads it only after transform has
            // returned.
            lastVideoEncoder = codec.name to codec.configurationFormat
            return codec
        }

        /**
         * The remaining members delegate unchanged, so wrapping does not alter encoder choice.
         */
        override fun isVideoFormatSupported(format: Format) =
            base.isVideoFormatSupported(format)

        override fun audioNeedsEncoding() = base.audioNeedsEncoding()
        override fun videoNeedsEncoding() = base.videoNeedsEncoding()
    }

    /** The video encoder the running pass was served and its configured
     *  format, kept by [Recording]. */
    @Volatile
    private var lastVideoEncoder: Pair<String, Format>? = null

    /** One transcoding pass from [input] to [out], waiting up to ten
     *  minutes for it to finish. */
    @Throws(Rejected::class, InterruptedException::class)
    internal fun transform(
        context: Context,
        input: File,
        out: File,
        bitrate: Int,
        bitrateMode: Int? = MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR,
        shortSide: Int = SHORT_SIDE,
        audioBits: Int = AUDIO_BITS,
    ): ExportResult {
        // The transformer runs on a Looper, so it gets a thread of its own.
        val worker = HandlerThread("sirr-video").apply { start() }
        // Released exactly once, by the listener or by the catch block.
        val done = CountDownLatch(1)
        // Written on the worker thread. The latch's countDown before await makes these writes
        // visible to the caller.
        var results: ExportResult? = null
        var failure: Exception? = null
        // Set and read on the worker thread only, so a pass that runs too long can be cancelled.
        var running: Transformer? = null
        try {
            // The transformer is built and started on the worker's looper, which also delivers its
            // listener callbacks.
            Handler(worker.looper).post {
                try {
                    // Cleared first, so a pass that creates no video encoder does not report the
                    // previous pass's encoder.
                    lastVideoEncoder = null
                    val transformer = Transformer.Builder(context).apply {
                        setLooper(worker.looper)
                        // Both output types are fixed for every pass, whatever the input used.
                        setVideoMimeType(MimeTypes.VIDEO_H264)
                        setAudioMimeType(MimeTypes.AUDIO_AAC)
                        setEncoderFactory(Recording(
                            DefaultEncoderFactory.Builder(context)
                                .setRequestedVideoEncoderSettings(
                                    VideoEncoderSettings.Builder().setBitrate(bitrate).apply {
                                        // A null mode leaves the encoder's default bitrate mode in
                                        // place.
                                        if (bitrateMode != null) setBitrateMode(bitrateMode)
                                    }.build(),
                                )
                                .setRequestedAudioEncoderSettings(
                                    AudioEncoderSettings.Builder()
                                        .setBitrate(audioBits)
                                        .build(),
                                )
                                .build(),
                        ))
                        // Drop every metadata entry from the output.
                        setMuxerFactory(InAppMp4Muxer.Factory { entries -> entries.clear() })
                        addListener(object : Transformer.Listener {
                            override fun onCompleted(
                                composition: Composition,
                                exportResult: ExportResult,
                            ) { results = exportResult; done.countDown() }

                            override fun onError(
                                composition: Composition,
                                exportResult: ExportResult,
                                exportException: ExportException,
                            ) { failure = exportException; done.countDown() }
                        })
                    }.build()
                    running = transformer
                    // The Presentation effect scales the frame to the requested short side while
                    // keeping the aspect ratio.
                    transformer.start(
                        EditedMediaItem.Builder(MediaItem.fromUri(Uri.fromFile(input)))
                            .setEffects(Effects(emptyList(), listOf(
                                Presentation.createForShortSide(shortSide)
                            )))
                            .build(),
                        out.absolutePath,
                    )
                } catch (e: Exception) {
                    failure = e
                    done.countDown()
                }
            }
            // After ten minutes without a callback the caller gives up with Rejected, and the
            // finally block still runs. The transformer is cancelled on its own looper, which
            // handles that before it quits.
            if (!done.await(10, TimeUnit.MINUTES)) {
                Handler(worker.looper).post { running?.cancel() }
                throw Rejected("compressing that video took too long")
            }
            // The underlying exception is not attached to the Rejected that is thrown.
            if (failure != null) throw Rejected("that video could not be compressed")
            return results ?: throw Rejected("that video could not be compressed")
        } finally {
            // Stops the worker's looper once messages already due have been handled.
            worker.quitSafely()
        }
    }

    /**
     * Returns (displayWidth, displayHeight, durationMs). Throws
     * [Rejected] for anything that is not exactly one h.264 or h.265 video
     * track with at most one AAC track, within the size and length limits,
     * and readable to its end.
     */
    fun check(bytes: ByteArray): Triple<Int, Int, Long> {
        // Empty or oversized input is refused before any parsing.
        if (bytes.isEmpty() || bytes.size > MAX_BYTES) throw Rejected("that video is too large")
        val extractor = MediaExtractor()
        try {
            try {
                // Memory serves the array to the extractor directly. Any failure here is reported
                // as not a video.
                extractor.setDataSource(Memory(bytes))
            } catch (e: Exception) {
                throw Rejected("that is not a video")
            }

            var videoTrack: MediaFormat? = null
            var audio = 0

            for (i in 0 until extractor.trackCount) {
                val format = extractor.getTrackFormat(i)
                // A track without a MIME type counts as not a video.
                when (format.getString(MediaFormat.KEY_MIME) ?: throw Rejected("that is not a video")) {
                    MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_VIDEO_HEVC -> {
                        if (videoTrack != null) throw Rejected("more than one video track")
                        videoTrack = format
                    }
                    // Audio tracks are only counted, so zero audio tracks is allowed.
                    MediaFormat.MIMETYPE_AUDIO_AAC -> audio++
                    else -> throw Rejected("an unexpected track")
                }
            }
            val video = videoTrack ?: throw Rejected("that is not a video")
            if (audio > 1) throw Rejected("more than one sound track")

            // These are coded dimensions. Rotation is applied only at the end, through shownSize.
            val width = video.getInteger(MediaFormat.KEY_WIDTH)
            val height = video.getInteger(MediaFormat.KEY_HEIGHT)
            if (width <= 0 || height <= 0 || width > MAX_EDGE || height > MAX_EDGE) {
                throw Rejected("unexpected video dimensions")
            }
            // A missing duration becomes 0 and is refused by the length check below.
            val durationUs = if (video.containsKey(MediaFormat.KEY_DURATION)) video.getLong(MediaFormat.KEY_DURATION) else 0L
            val durationMs = durationUs / 1000
            // A second of slack over the limit.
            if (durationMs <= 0 || durationMs > MAX_RECEIVED_DURATION_MS + 1000) {
                throw Rejected("unexpected video length")
            }
            // Reading every sample shows whether the file is truncated.
            for (i in 0 until extractor.trackCount) {
                // Selecting every track makes the reads below walk all samples in file order.
                extractor.selectTrack(i)
            }
            val sample = ByteBuffer.allocate(4 * 1024 * 1024)
            var end = 0L
            while (true) {
                // A negative size means no samples are left.
                val size = extractor.readSampleData(sample, 0)
                if (size < 0) break
                // Keeps the latest timestamp seen, since samples from different tracks interleave.
                end = maxOf(end, extractor.sampleTime)
                sample.clear()
                if (!extractor.advance()) break
            }
            // Refused only when the end falls short by more than both one second and 10% of the
            // length. For 60 s that means under 54 s; for 5 s, under 4 s.
            if (end < durationUs - 1_000_000 && end < durationUs * 9 / 10) {
                throw Rejected("that video is incomplete")
            }
            // A missing rotation counts as 0.
            val turn = if (video.containsKey(MediaFormat.KEY_ROTATION)) video.getInteger(MediaFormat.KEY_ROTATION) else 0
            val (displayW, displayH) = shownSize(width, height, turn)
            return Triple(displayW, displayH, durationMs)
        } finally {
            extractor.release()
        }
    }

    /** A JPEG of the first frame of [bytes], upright and at most [maxEdge]
     *  on its longer side. */
    fun thumbnail(bytes: ByteArray, maxEdge: Int = 480): ByteArray {
        // Validates the bytes and yields the display size that uprightFrame compares the frame
        // against.
        val (displayW, displayH) = check(bytes)
        // Takes the sync frame closest to time zero.
        val (frame, rotation) = MediaMetadataRetriever().use {
            it.setDataSource(Memory(bytes))
            Pair(
                it.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                    ?: throw Rejected("no picture in that video"),
                it.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
                    ?.toIntOrNull() ?: 0,
            )
        }
        // A decoder that already applied the rotation returns an upright frame, and uprightFrame
        // leaves it unchanged.
        val turned = uprightFrame(frame, rotation, displayW, displayH)
        // Never enlarges. A 1920×1080 frame with maxEdge 480 gives factor 0.25 and becomes
        // 480×270.
        val factor = minOf(1f, maxEdge.toFloat() / maxOf(turned.width, turned.height))
        val scaled = if (factor < 1f) {
            Bitmap.createScaledBitmap(turned, (turned.width * factor).toInt(), (turned.height * factor).toInt(), true)
        }
        else turned
        val out = ByteArrayOutputStream()
        // JPEG at quality 80.
        scaled.compress(Bitmap.CompressFormat.JPEG, 80, out)
        return out.toByteArray()
    }

    /** Rotates [frame] when the decoder returned it without applying the
     *  stream's rotation. */
    internal fun uprightFrame(frame: Bitmap, rotation: Int, shownW: Int, shownH: Int): Bitmap {
        // stillNeedsTurn is nonzero only for a quarter turn whose frame shape disagrees with the
        // display shape. A 1920×1080 frame, rotation 90 and display 1080×1280 give 90; square
        // frames or displays give 0.
        if (stillNeedsTurn(frame.width, frame.height, shownW, shownH, rotation) == 0) return frame
        return Matrix().run {
            // floorMod maps −90 to 270, so the rotation angle is never negative.
            postRotate(Math.floorMod(rotation, 360).toFloat())
            Bitmap.createBitmap(frame, 0, 0, frame.width, frame.height, this, true)
        }
    }

    /** The rotation still to apply to a decoded frame: nonzero only for a
     *  quarter turn whose frame orientation disagrees with the display
     *  size. */
    fun stillNeedsTurn(frameW: Int, frameH: Int, shownW: Int, shownH: Int, rotation: Int): Int =
        if (
            Math.floorMod(rotation, 180) == 90 &&
            frameW != frameH &&
            shownW != shownH &&
            (frameW > frameH) != (shownW > shownH)
        ) Math.floorMod(rotation, 360)
        else 0

    /** Serves bytes held in memory without a copy to disk. */
    class Memory(private val data: ByteArray) : MediaDataSource() {
        override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
            // −1 signals end of data to the reader.
            if (position >= data.size) return -1
            // Clamps the read to the bytes left. Because position is below data.size here, the
            // toInt conversions below cannot overflow.
            val read = minOf(size.toLong(), data.size - position).toInt()
            System.arraycopy(data, position.toInt(), buffer, offset, read)
            return read
        }

        /**
         * Gives the exact length, so readers need not probe for the end.
         */
        override fun getSize() = data.size.toLong()
        /**
         * Nothing to release; the array belongs to the caller.
         */
        override fun close() {}
    }
}
