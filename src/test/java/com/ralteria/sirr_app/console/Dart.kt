package com.ralteria.sirr_app.console

import android.os.Looper
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.robolectric.Shadows.shadowOf
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Plays the Dart side of every engine on the Flutter stand-in: calls the app's channels as Dart
 * would, and keeps what the app says to Dart as console lines in [heard].
 */
object Dart : FlutterEngine.DartSide {
    /** `dart @N CHANNEL METHOD <json>`, `entrypoint @N <library> <function>` and `event ...` lines. */
    val heard = CopyOnWriteArrayList<String>()

    /** One answer to a call; [toString] is its console line. */
    class Reply : MethodChannel.Result {
        @Volatile var line: String? = null
        var value: Any? = null
        var code: String? = null

        override fun success(result: Any?) = answer("ok ${Wire.json(result)}") { value = result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = answer(
            "error $errorCode $errorMessage" + if (errorDetails != null) " ${Wire.json(errorDetails)}" else "",
        ) { code = errorCode; value = errorDetails }
        override fun notImplemented() = answer("notImplemented") {}

        private fun answer(text: String, keep: () -> Unit) {
            check(line == null) { "answered twice: $line, then $text" }
            keep()
            line = text
        }

        override fun toString() = line ?: "pending"
    }

    fun reset() {
        synchronized(FlutterEngine.all) { FlutterEngine.all.clear() }
        heard.clear()
        FlutterEngine.dart = this
    }

    fun engine(number: Int): FlutterEngine =
        FlutterEngine.all.getOrNull(number - 1) ?: throw IllegalArgumentException("no engine @$number")

    /** Calls [method] on [channel] of [engine] from the main thread, and runs the main looper until it is answered or [waitMs] pass. */
    fun call(engine: FlutterEngine, channel: String, method: String, arguments: Any? = null, waitMs: Long = 10_000): Reply {
        val reply = Reply()
        val handler = engine.dartExecutor.binaryMessenger.methodHandlers[channel]
        if (handler == null) reply.notImplemented() else handler.onMethodCall(MethodCall(method, arguments), reply)
        runUntil(waitMs) { reply.line != null }
        return reply
    }

    fun listen(engine: FlutterEngine, channel: String, arguments: Any? = null): Boolean {
        val handler = engine.dartExecutor.binaryMessenger.streamHandlers[channel] ?: return false
        handler.onListen(arguments, object : EventChannel.EventSink {
            override fun success(event: Any?) { heard += "event $channel ${Wire.json(event)}" }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                heard += "event $channel error $errorCode $errorMessage"
            }
            override fun endOfStream() { heard += "event $channel end" }
        })
        runUntil(0) { false }
        return true
    }

    fun cancel(engine: FlutterEngine, channel: String): Boolean {
        val handler = engine.dartExecutor.binaryMessenger.streamHandlers[channel] ?: return false
        handler.onCancel(null)
        return true
    }

    /** Runs what is due on the main looper until [done] holds or [waitMs] of real time pass. */
    fun runUntil(waitMs: Long, done: () -> Boolean): Boolean {
        val end = System.nanoTime() + waitMs * 1_000_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            if (System.nanoTime() >= end) return false
            Thread.sleep(5)
        }
    }

    override fun created(engine: FlutterEngine) {}

    override fun entrypoint(engine: FlutterEngine, entrypoint: DartExecutor.DartEntrypoint) {
        heard += "entrypoint @${engine.number} ${entrypoint.dartEntrypointLibrary} ${entrypoint.dartEntrypointFunctionName}"
    }

    override fun invoked(engine: FlutterEngine, channel: String, method: String, arguments: Any?, callback: MethodChannel.Result?) {
        heard += "dart @${engine.number} $channel $method ${Wire.json(arguments)}"
        // No Dart code runs here to answer a call that waits for one.
        callback?.notImplemented()
    }
}

/** Console JSON to and from values as Flutter's standard codec delivers them; "b64:…" strings are bytes. */
object Wire {
    fun parse(text: String): Any? = value(JSONTokener(text).nextValue())

    private fun value(v: Any?): Any? = when (v) {
        null, JSONObject.NULL -> null
        is JSONObject -> v.keys().asSequence().associateWith { value(v.get(it)) }
        is JSONArray -> (0 until v.length()).map { value(v.get(it)) }
        is String -> if (v.startsWith("b64:")) Base64.getDecoder().decode(v.substring(4)) else v
        is Long -> if (v in Int.MIN_VALUE..Int.MAX_VALUE) v.toInt() else v
        else -> v
    }

    fun json(v: Any?): String = when (v) {
        null -> "null"
        is ByteArray -> JSONObject.quote("b64:" + Base64.getEncoder().encodeToString(v))
        is Boolean, is Int, is Long, is Short, is Byte -> v.toString()
        is Number -> if (v.toDouble().isFinite()) v.toString() else JSONObject.quote(v.toString())
        is Map<*, *> -> v.entries.joinToString(",", "{", "}") { JSONObject.quote(it.key.toString()) + ":" + json(it.value) }
        is Iterable<*> -> v.joinToString(",", "[", "]") { json(it) }
        is Array<*> -> v.joinToString(",", "[", "]") { json(it) }
        is IntArray -> v.joinToString(",", "[", "]")
        is LongArray -> v.joinToString(",", "[", "]")
        is DoubleArray -> v.joinToString(",", "[", "]")
        else -> JSONObject.quote(v.toString())
    }
}
