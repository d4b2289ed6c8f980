package com.ralteria.sirr_app.ui

/**
 * The behaviour of the player, as plain numbers and rules.
 */
object PlayerRules {
    const val JUMP_MS = 10_000L

    val SPEEDS = floatArrayOf(1f, 1.5f, 2f)

    /**
     * An unknown duration (zero or less) is clamped only at 0. Example: 95_000 forward with a
     * duration of 100_000 gives 100_000; 5_000 back gives 0.
     */
    fun jump(positionMs: Long, durationMs: Long, forward: Boolean): Long =
        (if (forward) positionMs + JUMP_MS else positionMs - JUMP_MS)
            .coerceIn(0L, if (durationMs > 0) durationMs else Long.MAX_VALUE)

    /** Cycles back to the first speed rather than silently sticking at max. */
    fun nextSpeed(current: Float): Float {
        // A speed not in the list resets to the first one.
        val i = SPEEDS.indexOfFirst { it == current }
        return if (i < 0) SPEEDS[0] else SPEEDS[(i + 1) % SPEEDS.size]
    }

    /** "1×", "1.5×" — and not "1,5×", whatever the device locale prints. */
    fun speedText(speed: Float): String {
        // Float.toString always uses ".", so 1.5f gives "1.5×", while 2f gives "2×".
        val s = if (speed == speed.toInt().toFloat()) speed.toInt().toString() else speed.toString()
        return "$s×"
    }

    /**
     * How long to wait before sliding the overlay away, or null to keep it:
     * only while playing and with TalkBack off.
     */
    fun hideAfterMs(playing: Boolean, talkBack: Boolean): Long? =
        if (playing && !talkBack) HIDE_AFTER_MS else null

    const val HIDE_AFTER_MS = 3_000L

    /** "0:00" under an hour, "1:02:03" over one. */
    fun clock(ms: Long): String {
        // Negative input shows as "0:00". Example: 3_723_000 ms gives "1:02:03".
        val total = ms.coerceAtLeast(0) / 1000
        val h = total / 3600
        val m = (total % 3600) / 60
        val s = total % 60
        return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
    }

    /** Fills {position} and {length} in the template with clock times. */
    fun positionLabel(template: String, positionMs: Long, durationMs: Long): String =
        template.replace("{position}", clock(positionMs)).replace("{length}", clock(durationMs))

    /** Whether a tap jumps forward: the right half does, mirrored for right-to-left. */
    fun forwardForTap(x: Float, width: Float, rtl: Boolean): Boolean {
        // A tap exactly at the midpoint counts as the right half.
        val rightHalf = x >= width / 2f
        return if (rtl) !rightHalf else rightHalf
    }

    /** Whether a finished drag or fling closes the player. */
    fun swipeCloses(dragDp: Float, velocityDp: Float): Boolean =
        dragDp > CLOSE_DRAG_DP || velocityDp > CLOSE_FLING_DP

    /**
     * Either threshold alone closes the player, and both comparisons are strict.
     */
    const val CLOSE_DRAG_DP = 100f
    const val CLOSE_FLING_DP = 700f
}
