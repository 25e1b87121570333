/*
 * Stand-in for Flutter's FlutterActivity (io.flutter:flutter_embedding), which is not served here:
 * the Flutter engine and the app's Dart UI are not rebuilt. It creates a FlutterEngine stand-in,
 * hands it to configureFlutterEngine as the real one does, and shows a plain placeholder where the
 * Flutter view would be.
 */
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.widget.TextView
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = FlutterEngine(this)
        flutterEngine = engine
        configureFlutterEngine(engine)
        setContentView(TextView(this).apply {
            text = "Flutter UI (stand-in)"
            gravity = Gravity.CENTER
        })
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
