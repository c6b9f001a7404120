/*
 * Stand-in for the Flutter embedding: the engine's messenger, which also plays the Dart front end.
 * A run calls invokeMethod and listen/cancel here as the Dart code would, and hears replies and
 * events on the main thread.
 */
package io.flutter.embedding.engine.dart;

import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Keeps the channel handlers by name and calls them on the main thread.
 */
public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        onMain(() -> {
            if (handler == null) {
                methodHandlers.remove(channel);
            } else {
                methodHandlers.put(channel, handler);
            }
        });
    }

    @Override
    public void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        onMain(() -> {
            if (handler == null) {
                streamHandlers.remove(channel);
            } else {
                streamHandlers.put(channel, handler);
            }
        });
    }

    /**
     * Sends method with arguments on channel, as Dart's invokeMethod does. The reply reaches
     * result on the main thread; a channel without a handler answers notImplemented, and a
     * handler that throws answers error("error", message, null). A second reply throws
     * IllegalStateException("Reply already submitted").
     */
    public void invokeMethod(String channel, String method, Map<String, ?> arguments,
                             MethodChannel.Result result) {
        onMain(() -> {
            MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
            MethodChannel.Result reply = new Reply(result);
            if (handler == null) {
                reply.notImplemented();
                return;
            }
            try {
                handler.onMethodCall(new MethodCall(method, arguments), reply);
            } catch (RuntimeException e) {
                reply.error("error", e.getMessage(), null);
            }
        });
    }

    /**
     * Starts listening on channel, as Dart's receiveBroadcastStream().listen does: the channel's
     * StreamHandler gets onListen(null, sink) and each event reaches events on the main thread.
     * Without a handler events gets error("error", "No stream handler on " + channel, null).
     */
    public void listen(String channel, EventChannel.EventSink events) {
        onMain(() -> {
            EventChannel.StreamHandler handler = streamHandlers.get(channel);
            if (handler == null) {
                events.error("error", "No stream handler on " + channel, null);
                return;
            }
            handler.onListen(null, new Sink(events));
        });
    }

    /**
     * Stops listening on channel, as cancelling the Dart subscription does: the channel's
     * StreamHandler gets onCancel(null).
     */
    public void cancel(String channel) {
        onMain(() -> {
            EventChannel.StreamHandler handler = streamHandlers.get(channel);
            if (handler != null) {
                handler.onCancel(null);
            }
        });
    }

    /**
     * Runs r now when on the main thread, else posts it there.
     */
    private void onMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mainHandler.post(r);
        }
    }

    /**
     * Hands the one reply of a call to the Dart-side result on the main thread.
     */
    private class Reply implements MethodChannel.Result {
        private final MethodChannel.Result result;
        private final AtomicBoolean done = new AtomicBoolean();

        Reply(MethodChannel.Result result) {
            this.result = result;
        }

        private void submit(Runnable r) {
            if (done.getAndSet(true)) {
                throw new IllegalStateException("Reply already submitted");
            }
            onMain(r);
        }

        @Override
        public void success(Object value) {
            submit(() -> result.success(value));
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            submit(() -> result.error(errorCode, errorMessage, errorDetails));
        }

        @Override
        public void notImplemented() {
            submit(result::notImplemented);
        }
    }

    /**
     * Hands the events of a stream to the Dart-side sink on the main thread.
     */
    private class Sink implements EventChannel.EventSink {
        private final EventChannel.EventSink events;

        Sink(EventChannel.EventSink events) {
            this.events = events;
        }

        @Override
        public void success(Object event) {
            onMain(() -> events.success(event));
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            onMain(() -> events.error(errorCode, errorMessage, errorDetails));
        }

        @Override
        public void endOfStream() {
            onMain(events::endOfStream);
        }
    }
}
