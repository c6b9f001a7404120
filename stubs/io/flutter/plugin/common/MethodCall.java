/*
 * Stand-in for the Flutter embedding: one method call sent by the Dart side on a MethodChannel.
 */
package io.flutter.plugin.common;

import java.util.Map;

/**
 * A method name and its arguments, which are a Map (or null) as Dart sends them.
 */
public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /**
     * The argument under key, or null when there are no arguments or no such key. The cast is
     * unchecked, so a value of another type fails where the caller assigns it.
     */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        if (arguments == null) {
            return null;
        }
        if (arguments instanceof Map) {
            return (T) ((Map<?, ?>) arguments).get(key);
        }
        throw new ClassCastException("arguments are not a Map: " + arguments.getClass().getName());
    }
}
