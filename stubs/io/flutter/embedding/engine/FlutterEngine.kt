/*
 * Stand-in for Flutter's FlutterEngine: it runs no Dart code and only carries the messenger that
 * the platform channels use.
 */
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor

@Suppress("UNUSED_PARAMETER")
class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
}
