/*
 * Stand-in for the Flutter engine's io.flutter.embedding.engine.FlutterEngine: it runs no Dart, and only
 * holds the DartExecutor that carries the method channels.
 */
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public FlutterEngine(Context context) {
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
