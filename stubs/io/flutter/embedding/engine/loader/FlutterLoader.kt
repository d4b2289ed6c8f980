// Stand-in for Flutter's FlutterLoader: there is no Dart bundle to load here, so initialisation only
// records that it ran and the bundle path is the app's flutter_assets folder by name.
package io.flutter.embedding.engine.loader

import android.content.Context

class FlutterLoader {
    private var started = false
    var initialized = false
        private set

    fun startInitialization(applicationContext: Context) {
        started = true
    }

    fun ensureInitializationComplete(applicationContext: Context, args: Array<String>?) {
        check(started) { "ensureInitializationComplete must follow startInitialization" }
        initialized = true
    }

    fun findAppBundlePath(): String = "flutter_assets"
}
