/*
 * Stand-in for the Flutter embedding: the engine a FlutterActivity creates. It runs no Dart; its
 * DartExecutor is the messenger through which a run plays the Dart front end.
 */
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

/**
 * Holds the DartExecutor that the activity's channels are registered on.
 */
public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
