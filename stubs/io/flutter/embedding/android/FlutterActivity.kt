// Stand-in for the Flutter engine, which no reachable registry serves: not Flutter's embedding.
// An Activity whose engine is attached once onCreate has run.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Unlike Flutter's, this engine runs no Dart code.
        flutterEngine = FlutterEngine()
    }
}
