/*
 * Stand-in for the Flutter embedding: a named channel that receives method calls from the Dart
 * side through its BinaryMessenger and answers each through a Result.
 */
package io.flutter.plugin.common;

/**
 * Registers its handler on the messenger under the channel name.
 */
public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMethodCallHandler(name, handler);
    }

    /**
     * Handles the calls arriving on the channel, on the main thread.
     */
    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    /**
     * The reply to one method call. One of the three methods is meant to be called once.
     */
    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
