// Stand-in for Flutter's FlutterEngine (the engine and the Dart VM are not served here). An engine
// is its DartExecutor and messenger; what Dart would do is left to [FlutterEngine.dart], the start
// console or a test. Engines are numbered from 1 in the order they are created, headless ones too.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodChannel

class FlutterEngine(context: Context) {

    /** What the Dart side of every engine sees of the app. */
    interface DartSide {
        fun created(engine: FlutterEngine) {}
        fun entrypoint(engine: FlutterEngine, entrypoint: DartExecutor.DartEntrypoint) {}
        fun invoked(engine: FlutterEngine, channel: String, method: String, arguments: Any?, callback: MethodChannel.Result?)
        fun destroyed(engine: FlutterEngine) {}
    }

    val number: Int
    var destroyed = false
        private set

    val dartExecutor: DartExecutor = DartExecutor(this)

    init {
        synchronized(all) {
            all += this
            number = all.size
        }
        dart?.created(this)
    }

    fun destroy() {
        if (destroyed) return
        destroyed = true
        dartExecutor.binaryMessenger.methodHandlers.clear()
        dartExecutor.binaryMessenger.streamHandlers.clear()
        dart?.destroyed(this)
    }

    companion object {
        /** Every engine created in this process, engine N at index N - 1. */
        val all = mutableListOf<FlutterEngine>()

        @Volatile
        var dart: DartSide? = null
    }
}
