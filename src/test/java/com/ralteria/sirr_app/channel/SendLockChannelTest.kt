/*
 * Checks a send lock shared by the engines of two MainActivity instances, 1 and 2. At most one
 * engine holds it, a shut door stops new holders, and a waiting send changes what release answers.
 * The state lives in SendLock rather than in an engine, so close reopens it for the next test.
 */
package com.ralteria.sirr_app.channel

import com.ralteria.sirr_app.MainActivity
import com.ralteria.sirr_app.console.Dart
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SendLockChannelTest {
    private val first = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val second = Robolectric.buildActivity(MainActivity::class.java).setup()

    private fun call(engine: Int, method: String, force: Boolean = false) =
        Dart.call(Dart.engine(engine), SendLockChannel.CHANNEL, method, mapOf("force" to force)).toString()

    @After
    fun close() {
        // The second test has already destroyed one activity.
        listOf(first, second).forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        SendLock.open()
    }

    @Test
    fun oneEngineSendsAtATimeAndTheDoorCanBeShut() {
        // Engine 2's refused acquire leaves a send waiting. Engine 1's first plain release
        // therefore keeps the lock and answers false, and the second release gives it up.
        assertEquals(listOf("ok true", "ok false"), listOf(call(1, "acquire"), call(2, "acquire")))
        assertEquals(listOf("ok false", "ok true"), listOf(call(1, "release"), call(1, "release")))
        assertEquals("ok true", call(2, "acquire"))
        // A shut made by engine 1 is seen by engine 2.
        assertEquals(listOf("ok false", "ok null", "ok true"), listOf(call(1, "isShut"), call(1, "shut"), call(2, "isShut")))
        assertEquals("ok false", call(1, "acquire"))
        call(1, "open")
        assertEquals("ok null", call(1, "endOthers"))
    }

    @Test
    fun aWaitingSendKeepsTheLockOnlyForAPlainReleaseWhileOpen() {
        // Asked again while nobody holds the lock: there is nothing to keep.
        SendLock.askAgain()
        call(1, "acquire")
        assertEquals("ok true", call(1, "release"))
        // A forced release, or one while shut, gives the lock up with a send waiting.
        call(1, "acquire")
        call(2, "acquire")
        assertEquals("ok true", call(1, "release", force = true))
        call(1, "acquire")
        call(2, "acquire")
        call(1, "shut")
        assertEquals("ok true", call(1, "release"))
        call(1, "open")
        // An engine that goes away gives the lock up too.
        call(2, "acquire")
        // Destroying the activity of the engine holding the lock frees it for engine 1.
        second.pause().stop().destroy()
        assertEquals("ok true", call(1, "acquire"))
    }
}
