// Stand-in for Flutter's DartExecutor: holds the engine's messenger and reports the entrypoint it is
// asked to run to the Dart side (FlutterEngine.dart) instead of running Dart code.
package io.flutter.embedding.engine.dart

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ConcurrentHashMap

class DartExecutor(private val engine: FlutterEngine) {

    class DartEntrypoint(
        @JvmField val pathToBundle: String,
        @JvmField val dartEntrypointLibrary: String?,
        @JvmField val dartEntrypointFunctionName: String,
    )

    var entrypoint: DartEntrypoint? = null
        private set

    val binaryMessenger: BinaryMessenger = object : BinaryMessenger {
        override val methodHandlers = ConcurrentHashMap<String, MethodChannel.MethodCallHandler>()
        override val streamHandlers = ConcurrentHashMap<String, EventChannel.StreamHandler>()

        override fun toDart(channel: String, method: String, arguments: Any?, callback: MethodChannel.Result?) {
            val dart = FlutterEngine.dart
            // A destroyed engine, or no Dart side at all, has no handler for the call.
            if (engine.destroyed || dart == null) callback?.notImplemented()
            else dart.invoked(engine, channel, method, arguments, callback)
        }
    }

    fun executeDartEntrypoint(dartEntrypoint: DartEntrypoint) {
        check(entrypoint == null) { "an entrypoint already runs on this engine" }
        entrypoint = dartEntrypoint
        FlutterEngine.dart?.entrypoint(engine, dartEntrypoint)
    }
}
