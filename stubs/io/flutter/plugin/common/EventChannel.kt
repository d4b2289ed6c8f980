// Stand-in for Flutter's EventChannel: the stream handler is kept on the engine's
// [BinaryMessenger]; the Dart side listens and cancels through it.
package io.flutter.plugin.common

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {

    interface EventSink {
        fun success(event: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun endOfStream()
    }

    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink?)
        fun onCancel(arguments: Any?)
    }

    fun setStreamHandler(handler: StreamHandler?) {
        if (handler == null) messenger.streamHandlers.remove(name) else messenger.streamHandlers[name] = handler
    }
}
