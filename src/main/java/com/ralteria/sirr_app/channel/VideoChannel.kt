/*
 * Connects a Flutter method channel to video work and to the camera and player Activities. Byte
 * and file work runs one call at a time on a private worker thread, and each answer is posted back
 * to the main thread. The camera and play calls launch an Activity for a result and park their
 * MethodChannel.Result in a pending field. onActivityResult later answers it with data the
 * Activity left in a static field, which it clears. The host must forward activity results here
 * and call detach on cleanup.
 */
package com.ralteria.sirr_app.channel

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.ralteria.sirr_app.media.VideoPipeline
import com.ralteria.sirr_app.ui.CameraActivity
import com.ralteria.sirr_app.ui.SirrIconDrawable
import com.ralteria.sirr_app.ui.VideoPlayerActivity
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The Dart side of the video pipeline. Capture and playback run in the two
 * Activities (CameraActivity and VideoPlayerActivity).
 *
 * A bad argument answers INVALID_ARGUMENT; a file the video pipeline
 * refuses answers VIDEO_REJECTED; anything unplanned answers INTERNAL with
 * the error class only.
 */
class VideoChannel private constructor(
    private val activity: Activity,
) {

    /**
     * Answers are posted through this main-looper handler because blocks run on the worker, and
     * Flutter expects Result calls on the platform thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * One thread means queued calls run strictly in arrival order: two compressFile calls never
     * overlap, and a check waits behind a long compression.
     */
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "sirr-video-channel") }

    /** Ends the worker thread once the engine that calls this channel is cleaned up. */
    fun detach() = worker.shutdown()

    /**
     * At most one outstanding answer per Activity kind: set by the camera or play handler, then
     * cleared in onActivityResult or retired with null by a later launch.
     */
    private var pendingCamera: MethodChannel.Result? = null
    private var pendingPlayer: MethodChannel.Result? = null

    /** Handles the two request codes this class issues; any other code returns false. */
    fun onActivityResult(requestCode: Int, resultCode: Int): Boolean = when (requestCode) {
        PLAYER_REQUEST -> {
            // If nothing is pending, for example because a later launch already retired this
            // answer, nothing is sent, but the code is still claimed.
            pendingPlayer?.let { result ->
                pendingPlayer = null
                // The choice is read and then cleared so the next player run cannot see a stale
                // value; it is passed on only with RESULT_OK, otherwise the answer is null.
                val chosen = VideoPlayerActivity.chosen
                VideoPlayerActivity.chosen = null
                result.success(chosen?.takeIf { resultCode == Activity.RESULT_OK })
            }
            // Both matching codes return true whether or not an answer was pending, so these
            // request codes must not be reused by other callers of onActivityResult.
            true
        }
        CAMERA_REQUEST -> {
            pendingCamera?.let { result ->
                pendingCamera = null
                // Cleared right after reading, like the player's choice, so a later capture starts
                // from null.
                val captured = CameraActivity.result
                CameraActivity.result = null
                when {
                    // A success needs both RESULT_OK and captured data; RESULT_OK with a null
                    // result falls through to the null answer.
                    resultCode == Activity.RESULT_OK && captured != null ->
                        result.success(
                            mapOf(
                                "kind" to captured.kind,
                                "bytes" to captured.bytes,
                                "width" to captured.width,
                                "height" to captured.height,
                                "durationMs" to captured.durationMs.toInt(),
                                "passes" to captured.passes,
                                "path" to captured.path,
                            ),
                        )
                    // Cancel answers null; denial answers an error.
                    resultCode == CameraActivity.RESULT_DENIED -> result.error("NO_PERMISSION", "camera not allowed", null)
                    else -> result.success(null)
                }
            }
            true
        }
        else -> false
    }

    /**
     * Runs block on the worker and turns its outcome into exactly one posted answer. The catch
     * order matters: Rejected is tested first, then IllegalArgumentException, for example a
     * missing required argument, and only then everything else. For a stray IOException, Dart
     * receives INTERNAL with the message "IOException" and no detail.
     */
    private fun off(result: MethodChannel.Result, block: () -> Any?) {
        worker.execute {
            try {
                val value = block()
                main.post { result.success(value) }
            } catch (rejected: VideoPipeline.Rejected) {
                main.post { result.error("VIDEO_REJECTED", rejected.message, null) }
            } catch (_: IllegalArgumentException) {
                main.post { result.error("INVALID_ARGUMENT", "video: bad arguments", null) }
            } catch (error: Exception) {
                main.post { result.error("INTERNAL", error.javaClass.simpleName, null) }
            }
        }
    }

    companion object {
        /**
         * Both registration functions use this same name, so a service engine and an Activity
         * engine each get their own handler under it.
         */
        const val NAME = "com.ralteria.sirr_app/video"
        private const val CAMERA_REQUEST = 1182
        private const val PLAYER_REQUEST = 1183

        /**
         * Registers the channel without an Activity: only compressFile and
         * scratchDirs are answered, compression running on the returned worker.
         */
        fun registerForService(messenger: BinaryMessenger, context: Context): ExecutorService {
            // This handler keeps its own main handler and worker, separate from any VideoChannel
            // instance; the caller owns the returned worker and is the one to shut it down.
            val main = Handler(Looper.getMainLooper())
            val worker = Executors.newSingleThreadExecutor { Thread(it, "sirr-video-prepare") }
            MethodChannel(messenger, NAME).setMethodCallHandler { call, result ->
                when (call.method) {
                    "compressFile" -> worker.execute {
                        try {
                            // A missing path throws here and is answered as INVALID_ARGUMENT, the
                            // same mapping off uses.
                            val path = call.argument<String>("path")
                                ?: throw IllegalArgumentException()
                            val video = VideoPipeline.compress(context, File(path))
                            val map = mapOf(
                                "bytes" to video.bytes,
                                "width" to video.width,
                                "height" to video.height,
                                "durationMs" to video.durationMs.toInt(),
                                "passes" to video.passes,
                            )
                            // The map is built on the worker and only the answer crosses to the
                            // main thread.
                            main.post { result.success(map) }
                        } catch (rejected: VideoPipeline.Rejected) {
                            main.post { result.error("VIDEO_REJECTED", rejected.message, null) }
                        } catch (_: IllegalArgumentException) {
                            main.post { result.error("INVALID_ARGUMENT", "video: bad arguments", null) }
                        } catch (error: Exception) {
                            main.post { result.error("INTERNAL", error.javaClass.simpleName, null) }
                        }
                    }
                    "scratchDirs" -> result.success(
                        mapOf(
                            "scratch" to VideoPipeline.scratch(context).path,
                            "cache" to context.cacheDir.path,
                        ),
                    )
                    else -> result.notImplemented()
                }
            }
            return worker
        }

        fun register(messenger: BinaryMessenger, activity: Activity): VideoChannel {
            // One instance per registration; the host keeps it to forward onActivityResult and to
            // call detach.
            val channel = VideoChannel(activity)
            MethodChannel(messenger, NAME).setMethodCallHandler { call, result ->
                when (call.method) {
                    "check" -> channel.off(result) {
                        // The three values come from destructuring, so check's result must expose
                        // width, height and duration as its first three components, in that order.
                        val (width, height, durationMs) = VideoPipeline.check(
                            call.argument<ByteArray>("bytes") ?: throw IllegalArgumentException(),
                        )
                        mapOf(
                            "width" to width,
                            "height" to height,
                            "durationMs" to durationMs.toInt(),
                        )
                    }
                    "compressFile" -> channel.off(result) {
                        val path = call.argument<String>("path") ?: throw IllegalArgumentException()
                        // The Activity serves as the Context for compression.
                        val video = VideoPipeline.compress(activity, File(path))
                        mapOf(
                            "bytes" to video.bytes,
                            "width" to video.width,
                            "height" to video.height,
                            "durationMs" to video.durationMs.toInt(),
                            "passes" to video.passes,
                        )
                    }
                    "scratchDirs" -> result.success(
                        mapOf(
                            "scratch" to VideoPipeline.scratch(activity).path,
                            "cache" to activity.cacheDir.path,
                        ),
                    )
                    "thumbnail" -> channel.off(result) {
                        // The thumbnail value is answered exactly as the pipeline returns it.
                        VideoPipeline.thumbnail(
                            call.argument<ByteArray>("bytes") ?: throw IllegalArgumentException(),
                        )
                    }
                    "play" -> try {
                        // play runs directly on the calling thread because it starts an Activity.
                        // Any RuntimeException, including one from a bad icon cast or from
                        // starting the Activity, answers INVALID_ARGUMENT.
                        val bytes = call.argument<ByteArray>("bytes")
                            ?: throw IllegalArgumentException()
                        // secure defaults to true when the argument is absent.
                        val secure = call.argument<Boolean>("secure") ?: true
                        // No words: plain playback without a setup, and no answer awaited.
                        val words = call.argument<List<String>>("words") ?: run {
                            // Plain playback uses startActivity without a request code, so the
                            // answer is sent at once and pendingPlayer is left untouched.
                            VideoPlayerActivity.setPending(bytes)
                            activity.startActivity(
                                Intent(activity, VideoPlayerActivity::class.java)
                                    .putExtra("secure", secure),
                            )
                            return@setMethodCallHandler result.success(null)
                        }
                        // Each glyph must itself be a map; any other value throws
                        // ClassCastException, which the catch below turns into INVALID_ARGUMENT.
                        val icons = (call.argument<Map<Any?, Any?>>("icons") ?: emptyMap())
                            .mapValues { (_, glyph) ->
                                @Suppress("UNCHECKED_CAST")
                                SirrIconDrawable.shapeFrom(glyph as Map<Any?, Any?>)
                            }
                        // Going through toLong keeps the low 32 bits whether Dart sent an Integer
                        // or a Long. For example, 4278190080, which is 0xFF000000, becomes
                        // -16777216, the same ARGB int.
                        val colors = (call.argument<List<Number>>("colors")
                            ?: throw IllegalArgumentException()).map { it.toLong().toInt() }.toIntArray()
                        // The setup is staged in a static field before launch because the player
                        // reads it on start. Absent flags default to false, absent text defaults
                        // to an empty string, and still stays null.
                        VideoPlayerActivity.setPendingSetup(
                            VideoPlayerActivity.Setup(
                                bytes = bytes,
                                secure = secure,
                                words = words,
                                icons = icons,
                                rtl = call.argument<Boolean>("rtl") ?: false,
                                colors = colors,
                                showHint = call.argument<Boolean>("hint") ?: false,
                                offersActions = call.argument<Boolean>("actions") ?: false,
                                reactable = call.argument<Boolean>("react") ?: false,
                                savable = call.argument<Boolean>("save") ?: false,
                                title = call.argument<String>("title") ?: "",
                                subtitle = call.argument<String>("subtitle") ?: "",
                                reportable = call.argument<Boolean>("reportable") ?: false,
                                stillImage = call.argument<ByteArray>("still"),
                                saveQueued = call.argument<Boolean>("saveNotYet") ?: false,
                                caption = call.argument<String>("caption") ?: "",
                            ),
                        )
                        // A second player retires the first's answer with null.
                        channel.pendingPlayer?.success(null)
                        // Stored before launch so that onActivityResult for PLAYER_REQUEST finds
                        // it.
                        channel.pendingPlayer = result
                        activity.startActivityForResult(
                            Intent(activity, VideoPlayerActivity::class.java),
                            PLAYER_REQUEST,
                        )
                    } catch (_: RuntimeException) {
                        result.error("INVALID_ARGUMENT", "video: bad arguments", null)
                    }
                    "camera" -> {
                        // A second capture retires the first's answer with null.
                        channel.pendingCamera?.success(null)
                        channel.pendingCamera = result
                        // Copied into an ArrayList because the Intent extra requires that type;
                        // with no labels, the camera gets an empty list.
                        val labels = call.argument<List<String>>("labels")?.let { ArrayList(it) }
                            ?: ArrayList()
                        activity.startActivityForResult(
                            Intent(activity, CameraActivity::class.java)
                                .putStringArrayListExtra(CameraActivity.EXTRA_LABELS, labels),
                            CAMERA_REQUEST,
                        )
                    }
                    else -> result.notImplemented()
                }
            }
            // The handler captures channel, so its pending fields are shared with the
            // onActivityResult calls made on this returned instance.
            return channel
        }
    }
}
