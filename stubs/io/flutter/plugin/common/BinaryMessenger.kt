// Stand-in for Flutter's BinaryMessenger (the Flutter engine is not served here). One messenger per
// engine: it keeps each channel's handler and carries the app's calls to the Dart side, played here
// by whatever [FlutterEngine.dart] holds (the start console, or a test).
package io.flutter.plugin.common

interface BinaryMessenger {
    /** Method handlers by channel name, as MethodChannel.setMethodCallHandler leaves them. */
    val methodHandlers: MutableMap<String, MethodChannel.MethodCallHandler>

    /** Stream handlers by channel name, as EventChannel.setStreamHandler leaves them. */
    val streamHandlers: MutableMap<String, EventChannel.StreamHandler>

    /** A call from the app to Dart on [channel]; [callback] gets Dart's answer. */
    fun toDart(channel: String, method: String, arguments: Any?, callback: MethodChannel.Result?)
}
