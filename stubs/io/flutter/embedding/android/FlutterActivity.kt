// Stand-in for Flutter's FlutterActivity: a plain Activity that creates its engine in onCreate and
// hands it to configureFlutterEngine, and cleans it up and destroys it in onDestroy. No Flutter view
// is drawn; the window shows the launch theme's background.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    private var engine: FlutterEngine? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        engine = FlutterEngine(this).also { configureFlutterEngine(it) }
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}

    open fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {}

    override fun onDestroy() {
        engine?.let {
            cleanUpFlutterEngine(it)
            it.destroy()
        }
        engine = null
        super.onDestroy()
    }
}
