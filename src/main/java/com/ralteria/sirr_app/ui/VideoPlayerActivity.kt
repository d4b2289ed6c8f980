package com.ralteria.sirr_app.ui

import android.content.res.ColorStateList
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.VelocityTracker
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.ViewConfiguration
import android.view.WindowManager
import android.view.accessibility.AccessibilityManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import com.ralteria.sirr_app.media.VideoPipeline
import kotlin.math.abs

/**
 * The full-screen player: plays a video held in memory under a close button, title, play/pause,
 * position, speed and the actions the caller offers. A tap on either half jumps ten seconds, a
 * long drag or a fling closes it. Its rules are in [PlayerRules]; the layout is built in code.
 */
class VideoPlayerActivity : ComponentActivity() {

    private lateinit var setup: Setup
    private lateinit var words: List<String>

    private var player: MediaPlayer? = null
    /** Seeking and reading the position are allowed only once the player is prepared. */
    private var prepared = false
    private var speed = PlayerRules.SPEEDS[0]
    private val main = Handler(Looper.getMainLooper())

    private lateinit var video: SurfaceView
    private lateinit var still: ImageView
    private lateinit var controls: LinearLayout
    private lateinit var playButton: View
    private lateinit var pauseButton: View
    private lateinit var position: TextView
    private lateinit var speedButton: Button

    private var downX = 0f
    private var downY = 0f
    private var tracker: VelocityTracker? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The choice lives in the companion and outlives this activity, so one left from an
        // earlier run is cleared before the caller can read it again.
        chosen = null
        setup = pendingSetup
            ?: pendingBytes?.let { bytes ->
                Setup(
                    bytes = bytes,
                    secure = intent.getBooleanExtra("secure", true),
                    rtl = resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL,
                )
            }
            ?: return finish()
        // Set before the window shows anything.
        if (setup.secure) window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // Positional, so a list of another length falls back to the defaults as a whole.
        words = setup.words.takeIf { it.size == DEFAULT_WORDS.size } ?: DEFAULT_WORDS
        setContentView(buildLayout())
        startPlayer()
    }

    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    /** Dart's theme colour at [index], or the default for that place when the list is short. */
    private fun color(index: Int) = setup.colors.getOrElse(index) { DEFAULT_COLORS[index] }

    private fun text(value: String, sp: Float) = TextView(this).apply {
        text = value
        textSize = sp
        setTextColor(color(FOREGROUND))
        setPadding(dp(12), dp(4), dp(12), dp(4))
    }

    /** Dart's glyph under [name] with [word] as its description, or a button showing [word]. */
    private fun control(name: String, word: String, onClick: () -> Unit): View {
        val icon: Drawable? = setup.icons[name]
        val view = if (icon == null) {
            Button(this).apply {
                text = word
                setTextColor(color(FOREGROUND))
                isAllCaps = false
                // As wide as its word, so a tap beside it reaches the player's halves.
                layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
            }
        } else {
            ImageButton(this).apply {
                setImageDrawable(icon)
                imageTintList = ColorStateList.valueOf(color(FOREGROUND))
                scaleType = ImageView.ScaleType.FIT_CENTER
                contentDescription = word
                layoutParams = LinearLayout.LayoutParams(dp(48), dp(48))
                setPadding(dp(10), dp(10), dp(10), dp(10))
            }
        }
        view.background = null
        view.setOnClickListener { onClick() }
        return view
    }

    private fun buildLayout(): View {
        video = SurfaceView(this)
        still = ImageView(this).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            setup.stillImage?.let { setImageBitmap(BitmapFactory.decodeByteArray(it, 0, it.size)) }
        }

        val titles = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(text(setup.title, 16f))
            addView(text(setup.subtitle, 13f))
        }
        val top = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(control("close", words[CLOSE]) { finish() })
            addView(titles)
        }

        playButton = control("play", words[PLAY]) { play() }
        pauseButton = control("pause", words[PAUSE]) { pause() }.apply { visibility = View.GONE }
        val middle = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            addView(playButton)
            addView(pauseButton)
            if (setup.showHint) addView(text(words[HINT], 14f).apply { gravity = Gravity.CENTER })
        }

        position = text("", 14f)
        speedButton = Button(this).apply {
            text = PlayerRules.speedText(speed)
            setTextColor(color(FOREGROUND))
            background = null
            setOnClickListener { nextSpeed() }
        }
        val bottom = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(position, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            addView(speedButton)
        }
        val actions = LinearLayout(this).apply {
            gravity = Gravity.END
            if (setup.offersActions) {
                if (setup.reactable) addView(control("react", words[REACT]) { choose("react") })
                if (setup.savable) {
                    // A save already queued shows, dimmed, but is not offered again.
                    addView(control("save", words[SAVE]) { choose("save") }.apply {
                        isEnabled = !setup.saveQueued
                        if (setup.saveQueued) alpha = 0.5f
                    })
                }
                if (setup.reportable) addView(control("report", words[REPORT]) { choose("report") })
            }
        }

        controls = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(color(SCRIM))
            addView(top)
            addView(middle, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
            if (setup.caption.isNotEmpty()) addView(text(setup.caption, 14f))
            addView(bottom)
            addView(actions)
        }

        return FrameLayout(this).apply {
            setBackgroundColor(color(BACKGROUND))
            // Mirrors the rows; the tap halves follow setup.rtl in onTouch.
            layoutDirection = if (setup.rtl) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR
            addView(video, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER))
            addView(still, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            addView(controls, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            // Touches no control takes reach here.
            setOnTouchListener { view, event -> onTouch(view, event) }
        }
    }

    private fun startPlayer() {
        val mp = MediaPlayer()
        player = mp
        mp.setOnPreparedListener {
            prepared = true
            play()
        }
        mp.setOnCompletionListener { showPlaying(false) }
        mp.setOnSeekCompleteListener { showPosition() }
        mp.setOnVideoSizeChangedListener { _, width, height -> fit(width, height) }
        mp.setOnInfoListener { _, what, _ ->
            // The still stands in for the picture until the first frame is drawn.
            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) still.visibility = View.GONE
            false
        }
        mp.setOnErrorListener { _, _, _ ->
            prepared = false
            showPlaying(false)
            true
        }
        video.holder.addCallback(object : SurfaceHolder.Callback {
            // Through the field: the surface may outlive the released player.
            override fun surfaceCreated(holder: SurfaceHolder) { player?.setDisplay(holder) }
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
            override fun surfaceDestroyed(holder: SurfaceHolder) { player?.setDisplay(null) }
        })
        try {
            // Served from memory: the video never touches a file.
            mp.setDataSource(VideoPipeline.Memory(setup.bytes))
            mp.prepareAsync()
        } catch (_: Exception) {
            // Bytes the player cannot take leave the still and the controls on screen.
            showPlaying(false)
        }
    }

    /** Sizes the picture to the largest box of the video's shape that fits the screen. */
    private fun fit(width: Int, height: Int) {
        val box = video.parent as View
        if (width <= 0 || height <= 0 || box.width <= 0) return
        val scale = minOf(box.width.toFloat() / width, box.height.toFloat() / height)
        video.layoutParams = FrameLayout.LayoutParams((width * scale).toInt(), (height * scale).toInt(), Gravity.CENTER)
    }

    private fun play() {
        val mp = player?.takeIf { prepared } ?: return
        mp.start()
        applySpeed()
        showPlaying(true)
    }

    private fun pause() {
        player?.takeIf { prepared && it.isPlaying }?.pause()
        showPlaying(false)
    }

    private fun showPlaying(playing: Boolean) {
        playButton.visibility = if (playing) View.GONE else View.VISIBLE
        pauseButton.visibility = if (playing) View.VISIBLE else View.GONE
        showPosition()
        showControls()
    }

    private fun nextSpeed() {
        speed = PlayerRules.nextSpeed(speed)
        speedButton.text = PlayerRules.speedText(speed)
        applySpeed()
        showControls()
    }

    /** A speed set while paused would start playback, so a paused player takes it on play. */
    private fun applySpeed() {
        val mp = player?.takeIf { prepared && it.isPlaying } ?: return
        mp.playbackParams = PlaybackParams().setSpeed(speed)
    }

    private fun showPosition() {
        val mp = player?.takeIf { prepared }
        position.text = PlayerRules.positionLabel(
            words[POSITION],
            mp?.currentPosition?.toLong() ?: 0L,
            mp?.duration?.toLong() ?: 0L,
        )
    }

    private val hide = Runnable { controls.visibility = View.INVISIBLE }

    /** Shows the controls, and plans their going away when [PlayerRules.hideAfterMs] says so. */
    private fun showControls() {
        controls.visibility = View.VISIBLE
        main.removeCallbacks(hide)
        val talkBack = getSystemService(AccessibilityManager::class.java)?.isTouchExplorationEnabled == true
        PlayerRules.hideAfterMs(player?.isPlaying == true, talkBack)?.let { main.postDelayed(hide, it) }
    }

    private val tick = object : Runnable {
        override fun run() {
            showPosition()
            main.postDelayed(this, 500)
        }
    }

    /** A tap jumps by its half of the screen; a long drag or a fling closes the player. */
    private fun onTouch(view: View, event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            downX = event.x
            downY = event.y
            tracker?.recycle()
            tracker = VelocityTracker.obtain()
        }
        val moves = tracker ?: return true
        moves.addMovement(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_UP -> {
                moves.computeCurrentVelocity(1000)
                val density = resources.displayMetrics.density
                val slop = ViewConfiguration.get(this).scaledTouchSlop
                when {
                    PlayerRules.swipeCloses(abs(event.y - downY) / density, abs(moves.yVelocity) / density) -> finish()
                    abs(event.x - downX) < slop && abs(event.y - downY) < slop -> tap(event.x, view.width)
                }
                moves.recycle()
                tracker = null
            }
            MotionEvent.ACTION_CANCEL -> {
                moves.recycle()
                tracker = null
            }
        }
        return true
    }

    private fun tap(x: Float, width: Int) {
        player?.takeIf { prepared }?.let { mp ->
            val forward = PlayerRules.forwardForTap(x, width.toFloat(), setup.rtl)
            mp.seekTo(PlayerRules.jump(mp.currentPosition.toLong(), mp.duration.toLong(), forward).toInt())
        }
        showPosition()
        showControls()
    }

    private fun choose(action: String) {
        chosen = action
        setResult(RESULT_OK)
        finish()
    }

    override fun onResume() {
        super.onResume()
        main.post(tick)
    }

    override fun onPause() {
        main.removeCallbacks(tick)
        pause()
        super.onPause()
    }

    override fun onDestroy() {
        main.removeCallbacksAndMessages(null)
        tracker?.recycle()
        player?.release()
        player = null
        // The video leaves memory with its player, unless a newer one has taken its place.
        if (isFinishing && ::setup.isInitialized) {
            if (pendingSetup === setup) pendingSetup = null
            if (pendingBytes === setup.bytes) pendingBytes = null
        }
        super.onDestroy()
    }

    /**
     * Everything one playback shows, as the Dart side gives it.
     *
     * - [words]: the labels, by place: close, play, pause, the position template (with
     *   `{position}` and `{length}`), react, save, report, and the hint on tapping either side.
     *   A list of another length gives the defaults.
     * - [icons]: glyphs by name (`close`, `play`, `pause`, `react`, `save`, `report`) shown in
     *   place of those words, which stay as their descriptions.
     * - [colors]: ARGB colours, by place: background, text and glyphs, the controls' backdrop.
     * - [rtl]: mirrors the layout and the tap halves.
     * - [showHint]: shows the hint on tapping either side.
     * - [offersActions]: offers the actions at all; [reactable], [savable] and [reportable] each add
     *   theirs, which is what [chosen] then can be (`react`, `save`, `report`). [saveQueued] shows
     *   save without offering it, as one is already under way.
     * - [title], [subtitle]: the two lines beside close; [caption]: the caption under the
     *   picture; [stillImage]: an image shown until the first frame is drawn.
     * - [secure]: FLAG_SECURE on the window.
     */
    class Setup(
        val bytes: ByteArray,
        val secure: Boolean,
        val words: List<String> = DEFAULT_WORDS,
        val icons: Map<Any?, Drawable> = emptyMap(),
        val rtl: Boolean = false,
        val colors: IntArray = DEFAULT_COLORS,
        val showHint: Boolean = false,
        val offersActions: Boolean = false,
        val reactable: Boolean = false,
        val savable: Boolean = false,
        val title: String = "",
        val subtitle: String = "",
        val reportable: Boolean = false,
        val stillImage: ByteArray? = null,
        val saveQueued: Boolean = false,
        val caption: String = "",
    )

    companion object {
        private const val CLOSE = 0
        private const val PLAY = 1
        private const val PAUSE = 2
        private const val POSITION = 3
        private const val REACT = 4
        private const val SAVE = 5
        private const val REPORT = 6
        private const val HINT = 7
        val DEFAULT_WORDS = listOf(
            "Close", "Play", "Pause", "{position} / {length}", "React", "Save", "Report",
            "Tap either side to skip 10 seconds",
        )

        private const val BACKGROUND = 0
        private const val FOREGROUND = 1
        private const val SCRIM = 2
        val DEFAULT_COLORS = intArrayOf(Color.BLACK, Color.WHITE, Color.argb(160, 0, 0, 0))

        /** The action the person chose (`react`, `save` or `report`), read by whoever started the player. */
        @Volatile
        var chosen: String? = null

        @Volatile
        private var pendingSetup: Setup? = null

        @Volatile
        private var pendingBytes: ByteArray? = null

        /** Plain playback of [bytes], with the defaults and no answer. */
        fun setPending(bytes: ByteArray) {
            pendingSetup = null
            pendingBytes = bytes
        }

        /** The next player shows [setup]. */
        fun setPendingSetup(setup: Setup) {
            pendingBytes = null
            pendingSetup = setup
        }
    }
}
