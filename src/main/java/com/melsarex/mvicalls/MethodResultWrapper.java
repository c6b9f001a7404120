package com.melsarex.mvicalls;

import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.MethodChannel;

/**
 * A MethodChannel.Result that hands each reply to the wrapped Result on the main thread, so a
 * reply may be given from any thread.
 */
public class MethodResultWrapper implements MethodChannel.Result {
    private final MethodChannel.Result methodResult;
    private final Handler handler = new Handler(Looper.getMainLooper());

    MethodResultWrapper(MethodChannel.Result result) {
        methodResult = result;
    }

    @Override
    public void success(final Object result) {
        handler.post(() -> methodResult.success(result));
    }

    @Override
    public void error(final String errorCode, final String errorMessage, final Object errorDetails) {
        handler.post(() -> methodResult.error(errorCode, errorMessage, errorDetails));
    }

    @Override
    public void notImplemented() {
        handler.post(methodResult::notImplemented);
    }
}
