package com.ralteria.sirr_app.storage

import android.os.Handler
import android.os.Looper
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Lets one owner at a time open the content database.
 *
 * Later owners queue until the holder releases or detaches, or until their own
 * wait times out. Owners are compared by identity.
 */
class ContentOpenLock(
    private val schedule: (delayMs: Long, task: () -> Unit) -> (() -> Unit)
) {
    private var holder: Any? = null
    private val waiting = ArrayDeque<Waiter>()

    private class Waiter(
        val owner: Any,
        val grant: () -> Unit,
        val timedOut: () -> Unit
    ) {
        var cancel: () -> Unit = {}
    }

    /**
     * Grants the lock at once if it is free or already held by [owner];
     * otherwise queues until the lock is handed over or [timeoutMs] passes.
     */
    @Synchronized
    fun acquire(
        owner: Any,
        timeoutMs: Long,
        onGranted: () -> Unit,
        onTimedOut: () -> Unit
    ) {
        // A repeat acquire by the holder is granted at once, but a single release still frees it.
        if (holder == null || holder === owner) {
            holder = owner
            onGranted()
            return
        }
        val waiter = Waiter(owner, onGranted, onTimedOut)
        // The timeout removes the waiter under the lock and reports only if it was still queued,
        // so a waiter that was granted first never also times out.
        waiter.cancel = schedule(timeoutMs) {
            val stillWaiting = synchronized(this) { waiting.remove(waiter) }
            if (stillWaiting) waiter.timedOut()
        }
        waiting.addLast(waiter)
    }

    /** Frees the lock if [owner] holds it and hands it to the next waiter. */
    @Synchronized
    fun release(owner: Any) {
        if (holder !== owner) return
        holder = null
        grantNext()
    }

    /** Drops every wait of [owner] and frees the lock if [owner] holds it. */
    @Synchronized
    fun detach(owner: Any) {
        // filter copies the matching waiters, so removing them does not disturb the iteration.
        // Their callbacks never run.
        waiting.filter { it.owner === owner }.forEach {
            it.cancel()
            waiting.remove(it)
        }
        if (holder === owner) {
            holder = null
            grantNext()
        }
    }

    @Synchronized
    fun heldBy(): Any? = holder

    /**
     * Runs [body] while holding the lock, blocking the calling thread until the
     * lock is granted.
     */
    @Throws(IOException::class, InterruptedException::class)
    fun <T> holding(owner: Any, timeoutMs: Long, body: () -> T): T {
        val granted = CountDownLatch(1)
        val timedOut = AtomicBoolean(false)
        acquire(
            owner, timeoutMs,
            onGranted = { granted.countDown() },
            onTimedOut = {
                timedOut.set(true)
                granted.countDown()
            }
        )
        // The lock's own timeout is posted to the main looper and cannot run while that thread is
        // blocked here. The backstop still bounds the wait, e.g. 60_000 + 5_000 = 65_000 ms.
        if (!granted.await(timeoutMs + BACKSTOP_MS, TimeUnit.MILLISECONDS) ||
            timedOut.get()
        ) {
            // Also covers a grant that lands after the await gave up: the lock is freed and any
            // queued wait is dropped.
            detach(owner)
            throw IOException("the content open lock was not granted")
        }
        try {
            return body()
        } finally {
            release(owner)
        }
    }

    private fun grantNext() {
        val next = waiting.removeFirstOrNull() ?: return
        // Cancelled before the grant so a pending timeout cannot fire for an owner that now holds
        // the lock. Grants run with the monitor held.
        next.cancel()
        holder = next.owner
        next.grant()
    }

    companion object {
        const val TIMEOUT_MS = 60_000L

        /** Extra wait in [holding] beyond the lock's own timeout. */
        const val BACKSTOP_MS = 5_000L

        private val main by lazy { Handler(Looper.getMainLooper()) }

        /** The lock for this process; its timeouts are posted to the main looper. */
        val process: ContentOpenLock = ContentOpenLock { delayMs, task ->
            val runnable = Runnable { task() }
            main.postDelayed(runnable, delayMs)
            ({ main.removeCallbacks(runnable) })
        }
    }
}
