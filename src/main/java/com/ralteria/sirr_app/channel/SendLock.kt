package com.ralteria.sirr_app.channel

/**
 * Keeps two sends from running at the same time: only one engine may hold the
 * lock, and only [release] from the current holder gives it up.
 *
 * [shut]/[open] close and reopen the door; while shut, [acquire] always fails.
 *
 * [askAgain] (or a failed [acquire] by another engine) marks that a send is
 * waiting, so the holder's next non-forced [release] keeps the lock and
 * returns false once.
 */
internal object SendLock {
    private var holder: SendLockChannel? = null
    private var again = false
    private var shut = false

    @Synchronized
    fun acquire(engine: SendLockChannel): Boolean {
        if (shut) return false
        return when {
            holder == null -> { holder = engine; true }
            // Re-entrant: the current holder acquiring again succeeds without change.
            holder === engine -> true
            else -> { again = true; false }
        }
    }

    @Synchronized
    fun release(engine: SendLockChannel, force: Boolean): Boolean {
        // A release from a non-holder, or with no holder at all, changes nothing and reports true.
        if (holder !== engine) return true

        // While shut no acquire can succeed, so a waiting send does not keep the lock.
        if (again && !force && !shut) {
            again = false
            return false
        }

        holder = null
        again = false
        return true
    }

    @Synchronized
    fun shut() { shut = true }

    @Synchronized
    fun isShut(): Boolean = shut

    @Synchronized
    fun askAgain() {
        // With no holder there is nothing to keep, so the flag stays unset.
        if (holder != null) again = true
    }

    @Synchronized
    fun open() { shut = false }
}
