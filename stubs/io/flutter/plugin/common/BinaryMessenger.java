/*
 * Stand-in for the Flutter embedding: the messenger that channels register their handlers on.
 * DartExecutor implements it and plays the Dart side towards those handlers.
 */
package io.flutter.plugin.common;

/**
 * Holds the handlers of method and event channels by channel name. A later handler on the same
 * name replaces the earlier one; null removes it.
 */
public interface BinaryMessenger {

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void setStreamHandler(String channel, EventChannel.StreamHandler handler);
}
