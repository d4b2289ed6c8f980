package com.ralteria.sirr_app.channel

import android.os.Handler
import android.os.Looper

/**
 * Senders that are running, kept outside any Activity so a teardown can find
 * and end them.
 */
object BackgroundSenders {
    interface Running { fun endNow() }

    /**
     * Cleared by started() and by takeAsked().
     */
    private var asked = false
    private val running = LinkedHashSet<Running>()
    private val main by lazy { Handler(Looper.getMainLooper()) }

    /**
     * A newly started sender drops any pending askAgain.
     */
    @Synchronized fun started(sender: Running) { running.add(sender); asked = false }
    @Synchronized fun askAgain() { asked = true }
    /** Returns the asked flag and clears it. */
    @Synchronized fun takeAsked(): Boolean { val v = asked; asked = false; return v }
    @Synchronized fun finished(sender: Running) { running.remove(sender) }
    @Synchronized fun anyRunning(): Boolean = running.isNotEmpty()

    @Synchronized private fun snapshot(): List<Running> = running.toList()

    /**
     * Waits for running senders to finish, then calls `done`; after [limitMs]
     * the ones still running are ended first.
     */
    fun endAll(limitMs: Long, done: () -> Unit) {
        // nanoTime is monotonic, so clock changes do not move the deadline. For example, 2000 ms
        // adds 2_000_000_000 ns.
        val deadline = System.nanoTime() + limitMs * 1_000_000L
        // Every check runs on the main looper, so `done` runs there too.
        main.post { endAllCheck(done, deadline) }
    }

    private fun endAllCheck(done: () -> Unit, deadline: Long) {
        // A copy taken under the lock, so endNow and finished can change the set while this loops.
        val senders = snapshot()
        if (senders.isEmpty()) { done(); return }
        if (System.nanoTime() >= deadline) {
            for (sender in senders) try { sender.endNow() } finally { finished(sender) }
            done()
            return
        }
        // Check again in 100 ms.
        main.postDelayed({ endAllCheck(done, deadline) }, 100L)
    }
}
