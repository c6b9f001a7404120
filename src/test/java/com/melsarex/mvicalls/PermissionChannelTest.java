package com.melsarex.mvicalls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.role.RoleManager;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.telecom.TelecomManager;

import com.alvatia.library.TestSupport;
import com.alvatia.library.util.ProtectPermission;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.List;

/**
 * The permission and settings calls of the Dart side, each sent through
 * MainActivity's method channel; answers that wait for a settings screen come from
 * onActivityResult when that screen returns.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionChannelTest {
    private static final String OWN = "com.melsarex.mvicalls";
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private TestSupport.Reply call(String method) {
        TestSupport.Reply reply = new TestSupport.Reply();
        activity.getFlutterEngine().getDartExecutor()
                .invokeMethod("samples.flutter.io/platform_view", method, null, reply);
        idle();
        return reply;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen started for a result, after checking its request code. */
    private IntentForResult startedForResult(int requestCode) {
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        return started;
    }

    /** The screen comes back to MainActivity. */
    private void returnFrom(IntentForResult started, int resultCode) {
        shadowOf(activity).receiveResult(started.intent, resultCode, null);
        idle();
    }

    private void setDefaultDialer(String packageName) {
        shadowOf(activity.getSystemService(TelecomManager.class)).setDefaultDialerPackage(packageName);
    }

    /** The check, then the role request answered when the role screen returns. */
    @Test
    public void dialerPermissionIsCheckedAndRequestedThroughTheDialerRole() {
        setDefaultDialer(OWN);
        assertEquals(List.of(true), call("check_dialer_permission").replies);

        setDefaultDialer("com.android.dialer");
        TestSupport.Reply request = call("dialer_permission");
        IntentForResult started = startedForResult(2434);
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, started.intent.getAction());
        assertEquals(RoleManager.ROLE_DIALER, started.intent.getStringExtra(Intent.EXTRA_ROLE_NAME));
        assertTrue(request.replies.isEmpty());

        setDefaultDialer(OWN); // the user gave this app the role
        returnFrom(started, Activity.RESULT_OK);
        assertEquals(List.of(true), request.replies);
    }

    /**
     * The rule the check and the role result share: true only when this app holds the dialer (a
     * name that differs only in case is this app); another package or no default dialer is false.
     */
    @Test
    public void onlyThisAppAsDefaultDialerAnswersTrue() {
        setDefaultDialer("com.android.dialer");
        assertEquals(List.of(false), call("check_dialer_permission").replies);
        TestSupport.Reply refused = call("dialer_permission");
        returnFrom(startedForResult(2434), Activity.RESULT_CANCELED);
        assertEquals(List.of(false), refused.replies);

        setDefaultDialer(OWN.toUpperCase());
        assertEquals(List.of(true), call("check_dialer_permission").replies);

        setDefaultDialer("");
        assertEquals(List.of(false), call("check_dialer_permission").replies);
        TestSupport.Reply none = call("dialer_permission");
        returnFrom(startedForResult(2434), Activity.RESULT_CANCELED);
        assertEquals(List.of(false), none.replies);
    }

    /**
     * The do-not-disturb check; the listener settings answer on each return whether
     * access is granted, so a return without it is answered false.
     */
    @Test
    public void notificationPermissionAnswersOnEveryReturn() {
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        shadowOf(manager).setNotificationPolicyAccessGranted(false);
        assertEquals(List.of(false), call("check_notification_permission").replies);

        TestSupport.Reply first = call("notification_permission");
        IntentForResult started = startedForResult(2435);
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, started.intent.getAction());
        returnFrom(started, Activity.RESULT_CANCELED);
        assertEquals(List.of(false), first.replies);

        TestSupport.Reply second = call("notification_permission");
        started = startedForResult(2435);
        shadowOf(manager).setNotificationPolicyAccessGranted(true);
        returnFrom(started, Activity.RESULT_CANCELED);
        assertEquals(List.of(true), second.replies);
        assertEquals(List.of(true), call("check_notification_permission").replies);
    }

    /** The exact-alarm screen opens only while exact alarms are not allowed. */
    @Test
    public void alarmPermissionOpensExactAlarmSettingsOnlyWhenNeeded() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        call("alarm_permission");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        call("alarm_permission");
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                startedForResult(2436).intent.getAction());
    }

    /** Every vendor screen present on the phone is started, in list order; none else. */
    @Test
    public void protectedPermissionStartsEachVendorScreenThatResolves() {
        call("protected_permission");
        assertNull(shadowOf(activity).getNextStartedActivity());

        Intent[] present = {ProtectPermission.permission.INTENT_HUAWEI,
                ProtectPermission.permission.INTENT_XIAOMI,
                ProtectPermission.permission.INTENT_OPPO2,
                ProtectPermission.permission.INTENT_VIVO};
        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        for (Intent intent : present) {
            packageManager.addActivityIfNotPresent(intent.getComponent());
        }
        call("protected_permission");
        for (int i = present.length - 1; i >= 0; i--) { // the last started comes first
            assertEquals(present[i].getComponent(), shadowOf(activity).getNextStartedActivity().getComponent());
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
