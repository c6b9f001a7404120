/*
 * Stand-in for the Flutter embedding: a named channel on which the Java side streams events to a
 * Dart listener. The listener comes from DartExecutor.listen.
 */
package io.flutter.plugin.common;

/**
 * Registers its StreamHandler on the messenger under the channel name.
 */
public class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.setStreamHandler(name, handler);
    }

    /**
     * Told when the Dart side starts and stops listening.
     */
    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    /**
     * Where the Java side puts events for the Dart listener.
     */
    public interface EventSink {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void endOfStream();
    }
}
