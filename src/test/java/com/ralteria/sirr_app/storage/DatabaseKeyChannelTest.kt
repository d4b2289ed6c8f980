package com.ralteria.sirr_app.storage

import android.content.pm.ApplicationInfo
import android.os.Looper
import androidkeystore.AndroidKeyStoreProvider
import com.ralteria.sirr_app.MainActivity
import com.ralteria.sirr_app.console.Dart
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DatabaseKeyChannelTest {
    private val screens = mutableListOf(Robolectric.buildActivity(MainActivity::class.java).setup())
    private val app = screens[0].get().application
    private val contentDatabase = SirrDatabase.CONTENT.databaseFile(app)

    private fun open() = screens.add(Robolectric.buildActivity(MainActivity::class.java).setup())
    private fun call(engine: Int, method: String, waitMs: Long = 10_000) =
        Dart.call(Dart.engine(engine), "com.ralteria.sirr_app/db_keys", method, null, waitMs)
    private fun take(engine: Int) = call(engine, "takeContentDatabaseKey")

    @After
    fun close() = screens.forEach { it.pause().stop().destroy() }

    @Test
    fun theContentKeyIsHandedOutOnceAndItsProtectionReported() {
        val taken = take(1).value as Map<*, *>
        assertEquals(32, (taken["key"] as ByteArray).size)
        assertEquals(listOf(true, contentDatabase.name, contentDatabase.parent), listOf(taken["isNew"], taken["databaseFileName"], taken["directory"]))
        assertEquals("already_delivered", take(1).code)
        val report = call(1, "keyProtection").value as Map<*, *>
        assertEquals(listOf("SOFTWARE", "NO KEY YET", false), listOf(report["contentDatabaseKey"], report["cryptoDatabaseKey"], report["deviceHasStrongBox"]))
    }

    @Test
    fun aDebuggableBuildTakesTheKeyAgain() {
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        take(1)
        assertEquals(false, (take(1).value as Map<*, *>)["isNew"])
    }

    @Test
    fun aLostWrappedKeyIsReportedKeptAndResetOnTheNextEngine() {
        take(1)
        contentDatabase.parentFile!!.mkdirs()
        contentDatabase.writeText("SQLite format 3")
        File(app.noBackupFilesDir, "dbkeys/${SirrDatabase.CONTENT.wrappedKeyFileName}").delete()
        open()
        assertEquals(
            "error key_unavailable Key for CONTENT is missing but its data still exists " +
                "{\"database\":\"content\",\"reason\":\"WRAPPED_KEY_MISSING\"}",
            take(2).line,
        )
        val loss = call(2, "keyLossDetails").value as Map<*, *>
        assertEquals(listOf("content", "WRAPPED_KEY_MISSING"), listOf(loss["database"], loss["reason"]))
        assertEquals("ok null", call(2, "resetAfterKeyLoss").line)
        assertEquals("ok null", call(2, "keyLossDetails").line)
        assertFalse(contentDatabase.exists())
        assertEquals(true, (take(2).value as Map<*, *>)["isNew"])
    }

    @Test
    fun oneEngineOpensTheContentDatabaseWhileAnotherWaits() {
        open()
        open()
        assertEquals("ok null", call(1, "acquireOpenLock").line)
        val second = call(2, "acquireOpenLock", waitMs = 0)
        val third = call(3, "acquireOpenLock", waitMs = 0)
        assertEquals(listOf(null, null), listOf(second.line, third.line))
        call(1, "releaseOpenLock")
        assertEquals("ok null", second.line)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ContentOpenLock.TIMEOUT_MS))
        assertEquals("error open_lock_timeout another engine is still opening the content database", third.line)
    }

    @Test
    fun keyForNamesWhatWasLost() {
        val keys = DatabaseKeyManager(app)
        val crypto = SirrDatabase.CRYPTO
        val blob = File(app.noBackupFilesDir, "dbkeys/${crypto.wrappedKeyFileName}")
        fun lost() = assertThrows(DatabaseKeyUnavailableException::class.java) { keys.keyFor(crypto) }.reason
        val made = keys.keyFor(crypto)
        assertEquals(KeyStatus.CREATED, made.status)
        assertArrayEquals(made.key, keys.keyFor(crypto).also { assertEquals(KeyStatus.EXISTING, it.status) }.key)
        crypto.databaseFile(app).writeText("data")
        blob.writeBytes(blob.readBytes().also { it[it.size - 1] = (it.last() + 1).toByte() })
        assertEquals(KeyLossReason.UNWRAP_FAILED, lost())
        // The Keystore forgets its keys while the wrapped key stays on disk.
        AndroidKeyStoreProvider.install()
        assertEquals(KeyLossReason.KEYSTORE_ENTRY_MISSING, lost())
        // Without data the lone half goes and a new key is made.
        crypto.databaseFile(app).writeText("")
        assertEquals(KeyStatus.CREATED, keys.keyFor(crypto).status)
        crypto.databaseFile(app).writeText("data")
        AndroidKeyStoreProvider.install()
        blob.delete()
        assertEquals(KeyLossReason.KEY_MISSING, lost())
    }
}
