/*
 * Shows a full-screen camera preview with photo, record, flip and cancel controls, asks for camera
 * permission if needed, then binds a LifecycleCameraController with image and video capture
 * enabled. A photo is decoded, rotated upright and re-encoded as JPEG on a single worker thread. A
 * recording goes to a scratch file under a duration cap. Outcomes go out through companion fields
 * (result, lastStop, lastRecordedMs) rather than a result Intent, so the caller reads result after
 * the activity finishes. busy() locks the buttons and shows the spinner around every asynchronous
 * step, and onDestroy stops any recording and deletes an unclaimed file.
 */
package com.ralteria.sirr_app.ui

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Recording
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.CameraController
import androidx.camera.view.LifecycleCameraController
import androidx.camera.view.PreviewView
import androidx.camera.view.video.AudioConfig
import androidx.core.content.ContextCompat
import com.ralteria.sirr_app.media.VideoPipeline
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The capture surface: a camera preview with photo, record, flip and cancel.
 * The layout is built in code.
 */
class CameraActivity : ComponentActivity() {

    private lateinit var preview: PreviewView
    internal lateinit var status: TextView
    internal lateinit var spinner: ProgressBar
    private lateinit var photo: Button
    private lateinit var record: Button
    /**
     * Read by position: 0 photo, 1 record, 2 stop (shown while recording), 3 flip, 4 cancel; index
     * 5 is never read here.
     */
    private lateinit var labels: List<String>

    /**
     * Stays null until startCamera succeeds; flip, takePhoto and toggleRecording return early
     * while it is null.
     */
    private var controller: LifecycleCameraController? = null
    /**
     * Non-null only while a recording is running, and in that time flip and takePhoto do nothing.
     */
    private var recording: Recording? = null
    /**
     * The latest scratch video; onDestroy deletes it unless a result was handed over.
     */
    private var recordFile: File? = null

    /**
     * Runs the photo callback, including the decode, rotate and encode, off the main thread;
     * created in onCreate and shut down in onDestroy.
     */
    private lateinit var worker: ExecutorService

    /**
     * Registered as a field initializer because registration has to happen before the activity
     * starts; a denial ends it with RESULT_DENIED.
     */
    private val askForCamera: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) startCamera() else finishWith(RESULT_DENIED)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // result is shared across instances, so it is cleared to keep a previous capture from
        // passing as this one.
        result = null
        worker = Executors.newSingleThreadExecutor()

        // Fall back to the defaults unless all six labels came along.
        labels = intent.getStringArrayListExtra(EXTRA_LABELS)
            ?.takeIf { it.size == 6 }
            ?: listOf("Photo", "Record", "Stop", "Flip", "Cancel", "")

        // Must come before startCamera, which sets the preview's controller and calls busy(), and
        // both need these views.
        setContentView(buildLayout())

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            startCamera()
        } else {
            askForCamera.launch(Manifest.permission.CAMERA)
        }
    }

    private fun buildLayout(): ViewGroup {
        preview = PreviewView(this)

        status = TextView(this).apply {
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            setPadding(24, 24, 24, 8)
        }

        spinner = ProgressBar(this, null, android.R.attr.progressBarStyleSmall).apply {
            isIndeterminate = true
            visibility = ProgressBar.GONE
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { gravity = Gravity.CENTER_HORIZONTAL; topMargin = 16 }
        }

        photo = Button(this).apply {
            text = labels[0]
            setOnClickListener { takePhoto() }
        }
        record = Button(this).apply {
            text = labels[1]
            setOnClickListener { toggleRecording() }
        }
        val flip = Button(this).apply {
            text = labels[3]
            setOnClickListener { flip() }
        }
        val cancel = Button(this).apply {
            text = labels[4]
            setOnClickListener { finishWith(RESULT_CANCELED) }
        }

        val buttons = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            listOf(photo, record, flip, cancel).forEach(::addView)
        }

        val controls = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Alpha 160 of 255 lets the preview show through the control strip.
            setBackgroundColor(Color.argb(160, 0, 0, 0))
            addView(spinner)
            addView(status)
            addView(buttons)
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM,
            )
        }

        return FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            // The preview fills the frame, and the controls strip overlays its bottom edge.
            addView(preview, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            addView(controls)
        }
    }

    private fun startCamera() {
        try {
            val bound = LifecycleCameraController(this).apply {
                cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
                setEnabledUseCases(
                    CameraController.IMAGE_CAPTURE or CameraController.VIDEO_CAPTURE,
                )
                bindToLifecycle(this@CameraActivity)
            }
            preview.controller = bound
            controller = bound
            // Buttons stay locked until the camera finishes initializing; the listener runs on the
            // main executor because busy() touches views.
            busy(true)
            bound.initializationFuture.addListener(
                { busy(false) },
                ContextCompat.getMainExecutor(this),
            )
        } catch (e: Exception) {
            // Any failure to build or bind the controller closes the screen as cancelled.
            finishWith(RESULT_CANCELED)
        }
    }

    /**
     * Toggles between the default back and front selectors, and is refused mid-recording.
     */
    private fun flip() {
        val c = controller ?: return
        if (recording != null) return
        c.cameraSelector = if (c.cameraSelector == CameraSelector.DEFAULT_BACK_CAMERA) {
            CameraSelector.DEFAULT_FRONT_CAMERA
        } else {
            CameraSelector.DEFAULT_BACK_CAMERA
        }
    }

    private fun takePhoto() {
        val c = controller ?: return
        if (recording != null) return
        // Locking first stops a second tap from queuing another capture; if takePicture throws
        // IllegalStateException, the controls are unlocked again.
        busy(true)
        try {
            takePicture(c)
        } catch (e: IllegalStateException) {
            busy(false)
        }
    }

    private fun takePicture(c: LifecycleCameraController) {
        // Callbacks run on worker, so view changes and finishing go through runOnUiThread.
        c.takePicture(
            worker,
            object : ImageCapture.OnImageCapturedCallback() {
                override fun onCaptureSuccess(image: ImageProxy) {
                    val bytes = try {
                        upright(image)
                    } finally {
                        // Closing in finally frees the frame even if decoding throws.
                        image.close()
                    }
                    // Set before finishing so it is in place when the caller reads it; width and
                    // height stay 0.
                    result = Captured(kind = "photo", bytes = bytes)
                    runOnUiThread { finishWith(RESULT_OK) }
                }

                override fun onError(exception: ImageCaptureException) {
                    runOnUiThread { busy(false) }
                }
            },
        )
    }

    /** Rotates the JPEG to match what was on screen, keeping it a JPEG. */
    private fun upright(image: ImageProxy): ByteArray {
        // Plane 0 holds the compressed bytes, which are copied out and decoded into a Bitmap.
        val buffer = image.planes[0].buffer
        val raw = ByteArray(buffer.remaining()).also(buffer::get)
        val source = BitmapFactory.decodeByteArray(raw, 0, raw.size)
        // For example, at 90 degrees a 4000×3000 bitmap becomes 3000×4000; at 0 the decoded bitmap
        // is used unchanged.
        val rotation = image.imageInfo.rotationDegrees
        val rotated = if (rotation == 0) source else {
            val matrix = Matrix().apply { postRotate(rotation.toFloat()) }
            Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
        }
        return ByteArrayOutputStream().use { out ->
            rotated.compress(Bitmap.CompressFormat.JPEG, 92, out)
            out.toByteArray()
        }
    }

    /**
     * One entry point for both start and stop. A stop marks lastStop as "person" and locks the
     * controls until the Finalize event arrives.
     */
    internal fun toggleRecording() {
        val c = controller ?: return

        if (recording != null) {
            lastStop = "person"
            recording?.stop()
            recording = null
            busy(true)
            return
        }

        // The name comes from System.nanoTime, so successive recordings don't collide in the
        // scratch directory.
        val file = File(VideoPipeline.scratch(this), "rec-${System.nanoTime()}.mp4")
        recordFile = file

        // Audio is recorded only if RECORD_AUDIO is already granted; otherwise the clip is silent,
        // since this code never asks for it.
        val audio = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.RECORD_AUDIO,
        ) == PackageManager.PERMISSION_GRANTED

        try {
            // Cleared so a value from an earlier recording isn't read for this one.
            lastStop = null
            // Events arrive on the main executor, so views can be updated directly in the
            // listener.
            recording = c.startRecording(
                FileOutputOptions.Builder(file)
                    .setDurationLimitMillis(LIMIT_MS)
                    .build(),
                AudioConfig.create(audio),
                ContextCompat.getMainExecutor(this),
            ) { event ->
                when (event) {
                    is VideoRecordEvent.Status -> {
                        // Example: 106,200,000,000 ns is 106,200 ms, so countdown shows "0:14".
                        lastRecordedMs = event.recordingStats.recordedDurationNanos / 1_000_000
                        // After the user stops, recording is already null, so the status line
                        // stays cleared.
                        if (recording != null) status.text = countdown(lastRecordedMs)
                    }
                    is VideoRecordEvent.Finalize -> {
                        lastRecordedMs = event.recordingStats.recordedDurationNanos / 1_000_000
                        // Reaching the duration cap counts as success. Any other error deletes the
                        // file and re-enables the controls. Either way the recording has ended.
                        val stoppedByLimit = event.error == VideoRecordEvent.Finalize.ERROR_DURATION_LIMIT_REACHED
                        // Needed for the cap case, where the user never pressed stop.
                        recording = null
                        if (stoppedByLimit) {
                            // A stop at the cap still hands over what was recorded.
                            lastStop = "limit"
                            busy(true)
                        }
                        // A user stop without an error, or a stop at the cap, counts as success
                        // and hands the file over.
                        onRecorded(file, event.hasError() && !stoppedByLimit)
                    }
                }
            }
            // The record button now shows the stop label, and photo stays off until busy(false) or
            // finishing.
            record.text = labels[2]
            photo.isEnabled = false
        } catch (e: SecurityException) {
            // If the recording could not start, the empty file goes and recording stays null.
            file.delete()
        } catch (e: IllegalStateException) {
            file.delete()
        }
    }

    /**
     * A failure deletes the file and unlocks the controls. A success passes only the path, with an
     * empty byte array, and finishes.
     */
    private fun onRecorded(file: File, failed: Boolean) {
        if (failed) {
            file.delete()
            busy(false)
            return
        }
        result = Captured(kind = "videoFile", bytes = ByteArray(0), path = file.path)
        finishWith(RESULT_OK)
    }

    private fun busy(on: Boolean) {
        // Clearing the text here also removes any countdown left from recording.
        status.text = ""
        spinner.visibility = if (on) ProgressBar.VISIBLE else ProgressBar.GONE
        photo.isEnabled = !on
        record.isEnabled = !on
        // Only unlocking restores the record label; locking leaves the stop label shown.
        if (!on) record.text = labels[1]
    }

    /**
     * Sets only a result code with no data Intent; the captured payload lives in the companion's
     * result.
     */
    private fun finishWith(code: Int) {
        setResult(code)
        finish()
    }

    override fun onDestroy() {
        // Stops any recording still running when the activity goes away. A file with no result
        // handed over is deleted.
        recording?.stop()
        recording = null
        if (result == null) recordFile?.delete()
        // shutdown lets a running photo task finish but accepts no new ones.
        worker.shutdown()
        super.onDestroy()
    }

    /** What a capture hands back: a photo's bytes or a video file's path. */
    class Captured(
        val kind: String,
        val bytes: ByteArray,
        val width: Int = 0,
        val height: Int = 0,
        val durationMs: Long = 0,
        val passes: Int = 1,
        val path: String? = null,
    )

    companion object {
        const val EXTRA_LABELS = "labels"
        const val RESULT_DENIED = 2

        /**
         * Passed to setDurationLimitMillis. Reaching it produces ERROR_DURATION_LIMIT_REACHED,
         * which is treated as success.
         */
        const val LIMIT_MS = 119_500L
        /**
         * The countdown appears 14,500 ms before the cap.
         */
        const val COUNTDOWN_FROM_MS = 105_000L

        /** Set when capture ends, read by whoever started the capture. */
        @Volatile
        var result: Captured? = null

        /** Why the last recording stopped: "person" or "limit". */
        @Volatile
        internal var lastStop: String? = null

        /**
         * Updated on every Status and Finalize event, so after finishing it holds the final
         * length.
         */
        @Volatile
        internal var lastRecordedMs: Long = 0

        /**
         * What the status line says as the clip nears its cap; empty until
         * there is something to warn about.
         */
        fun countdown(recordedMs: Long): String {
            // Below 105,000 ms the status line stays empty.
            if (recordedMs < COUNTDOWN_FROM_MS) return ""
            val remaining = (LIMIT_MS - recordedMs).coerceAtLeast(0)
            // Rounds up to whole seconds. For example, 118,001 ms recorded leaves 1,499 ms, shown
            // as "0:02". At or past the cap the text is "0:00".
            val seconds = (remaining + 999) / 1000
            return "%d:%02d".format(seconds / 60, seconds % 60)
        }
    }
}
