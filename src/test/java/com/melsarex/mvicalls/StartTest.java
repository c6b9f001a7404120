package com.melsarex.mvicalls;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import io.flutter.plugin.common.MethodChannel;

/**
 * The start: AppDelegate, then MainActivity through the Flutter stand-in; the Dart side calls
 * check_dialer_permission and the reply is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void dartSideGetsTheDialerReply() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Object[] reply = {null};
        activity.getFlutterEngine().getDartExecutor().invokeMethod(
                "samples.flutter.io/platform_view", "check_dialer_permission", null,
                new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        reply[0] = result;
                    }

                    @Override
                    public void error(String code, String message, Object details) {
                        reply[0] = code + ": " + message;
                    }

                    @Override
                    public void notImplemented() {
                        reply[0] = "notImplemented";
                    }
                });
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("check_dialer_permission -> " + reply[0]);
        assertTrue(reply[0] instanceof Boolean);
    }
}
