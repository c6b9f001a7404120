/*
 * Each test builds its own MainActivity under Robolectric and calls a method on the
 * "samples.flutter.io/platform_view" channel through the engine's Dart executor. It then idles the
 * main looper before reading what the Result callbacks recorded, and checks the shape of each
 * reply.
 */
package com.melsarex.mvicalls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alvatia.library.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import io.flutter.plugin.common.MethodChannel;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The start: AppDelegate, then MainActivity through the Flutter stand-in; the Dart side calls
 * check_dialer_permission and the reply is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void dartSideGetsTheDialerReply() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A one-element array lets the anonymous Result store the reply from inside; it stays null
        // if no callback has run.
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
                        // An error is stored as "code: message", so the Boolean check below fails
                        // on any error reply.
                        reply[0] = code + ": " + message;
                    }

                    @Override
                    public void notImplemented() {
                        reply[0] = "notImplemented";
                    }
                });
        // Replies are read only after the main looper has run its pending tasks.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("check_dialer_permission -> " + reply[0]);
        assertTrue(reply[0] instanceof Boolean);
    }

    /** alarm_adzan only reads its arguments and replies; the id is unboxed, so without it the call fails. */
    @Test
    public void alarmAdzanReadsItsArguments() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Map<String, Object> args = new HashMap<>();
        args.put("msisdn", "628123");
        args.put("lblAlarm", "Subuh");
        args.put("urlAlarm", "http://127.0.0.1/adzan.mp4");
        TestSupport.Reply full = new TestSupport.Reply();
        TestSupport.Reply noId = new TestSupport.Reply();
        // A copy of args is sent, so adding getIdAlarm below does not reach this first call, which
        // runs without an id.
        activity.getFlutterEngine().getDartExecutor().invokeMethod(
                "samples.flutter.io/platform_view", "alarm_adzan", new HashMap<>(args), noId);
        args.put("getIdAlarm", 3);
        activity.getFlutterEngine().getDartExecutor().invokeMethod(
                "samples.flutter.io/platform_view", "alarm_adzan", args, full);
        shadowOf(Looper.getMainLooper()).idle();
        // A successful reply with a null result is recorded as a single null entry.
        assertEquals(Collections.singletonList(null), full.replies);
        assertEquals(1, noId.replies.size());
        assertTrue(noId.replies.get(0).toString().startsWith("error"));
    }
}
