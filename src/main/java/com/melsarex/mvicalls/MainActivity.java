/*
 * Hosts the Flutter UI and turns method-channel calls into Android settings and role screens, or
 * into calls on the SinchConnection and AlvaTiaUtils singletons. Calls that need the user to act
 * keep their Result in a field until a later callback answers it. mResult is read in
 * onActivityResult, while the static mCallbackResult waits for a loadingHide local broadcast.
 * Local broadcasts on the CALLBACK_FLUTTER action reach updateListBR between onStart and onStop.
 * They also reach a per-listen UpdateList that forwards each one to Dart through the event
 * channel.
 */
package com.melsarex.mvicalls;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.role.RoleManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.FirebaseApp;
import com.alvatia.library.AlvaTiaUtils;
import com.alvatia.library.apprtc.SinchConnection;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.callback.Callback;

/**
 * Bridges Flutter channel calls to native permission screens, alarms and the SinchConnection and
 * AlvaTiaUtils helpers, and pushes local broadcasts back to Dart.
 */
public class MainActivity extends FlutterActivity {
    /**
     * Method-channel name shared with Dart; the handler set in configureFlutterEngine answers
     * calls sent on it.
     */
    private static final String CHANNEL = "samples.flutter.io/platform_view";
    /**
     * Event-channel name whose stream carries the strings that the UpdateList registered in
     * onListen passes on.
     */
    private static final String EVENT = "samples.flutter.io/syncFriends";
    /**
     * Method names matched in the switch below; each must equal, character for character, the
     * method string Dart sends.
     */
    private final static String DIALER_PERMISSION = "dialer_permission";
    private final static String CHECK_DIALER_PERMISSION = "check_dialer_permission";
    private final static String NOTIFICATION_PERMISSION = "notification_permission";
    private final static String POST_NOTIFICATION_PERMISSION = "post_notification_permission";
    private final static String ALARM_PERMISSION = "alarm_permission";
    private final static String PROTECTED_PERMISSION = "protected_permission";
    private final static String CHECK_NOTIFICATION_PERMISSION = "check_notification_permission";
    private final static String SET_ALARM = "set_alarm";
    private final static String ALARM_ADZAN = "alarm_adzan";
    private final static String SINCH_KEY = "sinch_key";
    private final static String INITIALIZE = "initialize_key";
    private final static String CALL_KEY = "call_key";
    private final static String GET_PROFILE = "get_profile";
    private final static String SYNC_CONTACT = "sync_contact";
    private final static String UPDATE_CONTACT = "update_contact";
    /**
     * Request codes let onActivityResult tell the returning screens apart; only DIALER_CODE and
     * NOTIFICATION_CODE get an answer there.
     */
    private final static int NOTIFICATION_CODE = 2435;
    private final static int POST_NOTIFICATION_CODE = 2437;
    private final static int ALARM_CODE = 2436;
    private final static int DIALER_CODE = 2434;
    /**
     * Static, so it outlives this activity instance; it holds the pending SYNC_CONTACT reply until
     * updateListBR sees a loadingHide broadcast.
     */
    private static MethodChannel.Result mCallbackResult;
    /**
     * Pending reply for DIALER_PERMISSION or NOTIFICATION_PERMISSION. One field serves both, so a
     * second such call before the first screen returns replaces the earlier Result, which then
     * gets no reply.
     */
    private MethodChannel.Result mResult;

    MethodChannel methodChannel;

    EventChannel eventChannel;

    private EventChannel.EventSink m_eventSink;
    private List userData;

    private String callerId;
    private String callerIdFriend;
    private String tokenFcm;
    private String msisdn;
    private Callback callback;
    private String timeInMs;
    private String statusCaller;

    /**
     * Maps each listener given to startListening to its repeating Runnable; the key being present
     * is what keeps that Runnable rescheduling itself.
     */
    private Map<Object, Runnable> listeners = new HashMap<>();
    /**
     * Receiver from the latest onListen; onCancel unregisters whatever this field holds at that
     * moment.
     */
    UpdateList receiver;

    private EventChannel.StreamHandler m_eventCallHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FirebaseApp.initializeApp(this);
        // Sinch initialize runs on every activity creation and again whenever Dart sends
        // INITIALIZE.
        SinchConnection.getInstance(this).initialize();
    }

    /**
     * Registers the generated plugins first, then attaches the event-channel stream handler and
     * the method-call handler to this engine's Dart executor.
     */
    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine);

        methodChannel = new MethodChannel(flutterEngine.getDartExecutor(), CHANNEL);
        eventChannel = new EventChannel(flutterEngine.getDartExecutor(), EVENT);

        m_eventCallHandler = new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink events) {
                // Each listen creates and registers a fresh UpdateList on the same action as
                // updateListBR, so one broadcast reaches both receivers; onCancel unregisters it.
                receiver = new UpdateList();
                receiver.setListener(new CityChangeListener() {
                    @Override
                    void onCityChange(String city) {
                        events.success(city);
                    }
                });
                LocalBroadcastManager
                        .getInstance(MainActivity.this)
                        .registerReceiver(receiver,
                                new IntentFilter("com.melsarex.mvicalls.CALLBACK_FLUTTER"));
            }

            @Override
            public void onCancel(Object arguments) {
                Log.e("platform_channel", "arguments: " + arguments);
                LocalBroadcastManager.getInstance(MainActivity.this).unregisterReceiver(receiver);
            }
        };

        eventChannel.setStreamHandler(m_eventCallHandler);

        // A second MethodChannel on the same name; the handler Dart reaches for a name is the last
        // one set on the messenger, which is this one.
        MethodChannel channel = new MethodChannel(flutterEngine.getDartExecutor(), CHANNEL);
        // DIALER_PERMISSION, NOTIFICATION_PERMISSION and SYNC_CONTACT reply later; the other
        // cases reply once their work has started, unknown names notImplemented.
        channel.setMethodCallHandler((call, result) -> {
            // Inside the lambda, this is the activity, so it serves as the Context for the
            // singletons; only SYNC_CONTACT keeps the wrapper.
            MethodResultWrapper methodResultWrapper = new MethodResultWrapper(result);

            switch (call.method) {
                case DIALER_PERMISSION:
                    // Answered from onActivityResult under DIALER_CODE.
                    mResult = result;
                    // If neither the role screen nor the change-dialer screen can be started,
                    // onActivityResult never runs for DIALER_CODE and this call gets no reply.
                    requestPermissionDialer();
                    break;
                case CHECK_DIALER_PERMISSION:
                    result.success(AlvaTiaUtils.getInstance(this).checkAppDefault(this));
                    break;
                case PROTECTED_PERMISSION:
                    AlvaTiaUtils.getInstance(this).callProtected(this);
                    result.success(null);
                    break;
                case CHECK_NOTIFICATION_PERMISSION:
                    result.success(AlvaTiaUtils.getInstance(this).checkDoNotDisturb(this));
                    break;
                case NOTIFICATION_PERMISSION:
                    // Answered in onActivityResult under NOTIFICATION_CODE once the listener
                    // settings screen closes.
                    mResult = result;
                    requestPermissionNotification();
                    break;
                case ALARM_PERMISSION:
                    // Replies null at once; the outcome of the exact-alarm screen is not reported
                    // back, since ALARM_CODE is not handled in onActivityResult.
                    requestPermissionAlarm();
                    result.success(null);
                    break;
                case SET_ALARM:
                    // Both values are assigned to String fields, so Dart must send timeInMs as a
                    // string, or the cast fails; a missing key gives null, which is passed on to
                    // setAlarm.
                    msisdn = call.argument("msisdn");
                    timeInMs = call.argument("timeInMs");

                    AlvaTiaUtils.getInstance(this).setAlarm(this, msisdn, timeInMs);
                    result.success(null);
                    break;
                case ALARM_ADZAN:
                    msisdn = call.argument("msisdn");
                    String lblAlarm = call.argument("lblAlarm");
                    String urlAlarm = call.argument("urlAlarm");
                    int idAlarm = call.argument("getIdAlarm");
                    result.success(null);
                    break;
                case SINCH_KEY:
                    // An empty or missing caller_id skips the Sinch service, but the call still
                    // replies null.
                    callerId = call.argument("caller_id");
                    if(!TextUtils.isEmpty(callerId)){
                        SinchConnection.getInstance(this).generateSinchService(callerId);
                    }
                    result.success(null);
                    break;
                case INITIALIZE:
                    SinchConnection.getInstance(this).initialize();
                    result.success(null);
                    break;
                case CALL_KEY:
                    callerId = call.argument("caller_id");
                    if(!TextUtils.isEmpty(callerId)){
                        AlvaTiaUtils.getInstance(this).callWithDataClicked(callerId);
                    }
                    result.success(null);
                    break;
                case GET_PROFILE:
                    // userData is the raw List that Dart sent under user_data, passed on
                    // unchanged.
                    userData = call.argument("user_data");
                    AlvaTiaUtils.getInstance(this).getContactItem(this, userData);
                    result.success(null);
                    break;
                case SYNC_CONTACT:
                    // Reply deferred: stored statically and answered with "hide" by updateListBR.
                    // If the activity is stopped when that broadcast is sent, updateListBR is not
                    // registered and the reply is not given then.
                    mCallbackResult = methodResultWrapper;
                    AlvaTiaUtils.getInstance(this).syncContact(this);
                    break;
                case UPDATE_CONTACT:
                    // msisdn is overwritten by every call that carries it, so the field only
                    // reflects the most recent one.
                    msisdn = call.argument("msisdn");
                    statusCaller = call.argument("status_caller");
                    AlvaTiaUtils.getInstance(this).updateSync(this, msisdn, statusCaller);
                    result.success(null);
                    break;
                default:
                    result.notImplemented();
            }
        });
    }

    /**
     * Sends to both sinks once per second on the Handler's looper until cancelListening removes
     * the listener. new Handler() binds to the calling thread's Looper, so this must run on a
     * thread that has one.
     */
    void startListening(Object listener, EventChannel.EventSink eventSink) {
        final Handler handler = new Handler();
        listeners.put(listener, new Runnable() {
            @Override
            public void run() {
                // The key is checked before each send. Example: cancelling 2.5 s after start gives
                // events at 1 s and 2 s, and the 3 s tick finds no key and stops without
                // reposting.
                if (listeners.containsKey(listener)) {
                    m_eventSink.success("update");
                    eventSink.success("Hello listener! " + System.currentTimeMillis() / 1000);
                    handler.postDelayed(this, 1000);
                }
            }
        });
        // The first run is also delayed 1000 ms, so nothing is sent at the moment of the call.
        handler.postDelayed(listeners.get(listener), 1000);
    }

    /**
     * Only removes the key; a Runnable already queued still runs once, sees the key gone and
     * exits.
     */
    void cancelListening(Object listener) {
        listeners.remove(listener);
    }

    /**
     * Reads the ownCallerId value that Flutter's shared_preferences plugin stores in
     * FlutterSharedPreferences under a flutter. prefix; returns "" for a null context or a missing
     * key.
     */
    public static String getCallerId(Context context) {
        SharedPreferences sharedPref;
        String callerId = "";
        if(context != null) {
            sharedPref = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
            if (sharedPref != null) {
                callerId = sharedPref.getString("flutter.ownCallerId", "");
            }
        }
        return callerId;
    }

    /**
     * The loading commands come in the "action" extra, separate from the intent action. Whatever
     * the extra holds, each broadcast then sends intent.getAction() to m_eventSink.
     */
    private final BroadcastReceiver updateListBR = new BroadcastReceiver() {
        public void onReceive(Context ctx, Intent intent) {
            if(ctx != null && intent != null){
                String action = intent.getStringExtra("action");
                if(!TextUtils.isEmpty(action)){
                    if(action.equalsIgnoreCase("loadingShow")){
                        try {
                            // loadingShow only prints; it sends nothing to Dart from this branch.
                            System.out.println("show");
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    } else if(action.equalsIgnoreCase("loadingHide")){
                        try{
                            // Answers the SYNC_CONTACT call stored in mCallbackResult; any
                            // exception here is printed and the receiver carries on to the event
                            // send below.
                            mCallbackResult.success("hide");
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }

                try {
                    // Errors from the sink are printed, so onReceive never throws back into
                    // LocalBroadcastManager.
                    m_eventSink.success(intent.getAction());
                    System.out.println("true");
                }catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // Registered from onStart to onStop, so updateListBR hears broadcasts only while the
        // activity is started; onStop removes exactly this receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(updateListBR, new IntentFilter( "com.melsarex.mvicalls.CALLBACK_FLUTTER"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateListBR);
    }

    @Override
    protected void onDestroy() {
        // Tells SinchConnection to shut down before FlutterActivity runs its own teardown.
        SinchConnection.getInstance(this).onKill();
        super.onDestroy();
    }

    void requestPermissionNotification() {
        // Opens the notification-listener settings; the reply comes from onActivityResult under
        // NOTIFICATION_CODE whatever resultCode the screen returns.
        Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
        startActivityForResult(intent, NOTIFICATION_CODE);
    }

    void requestPermissionAlarm() {
        // Before Android 12 (S) there is no exact-alarm grant, so nothing is shown; from S on, the
        // screen opens only when canScheduleExactAlarms is false.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            System.out.println(alarmManager.canScheduleExactAlarms());
            if(!alarmManager.canScheduleExactAlarms()) {
                Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                startActivityForResult(intent, ALARM_CODE);
            }
        }
    }

    void requestPermissionDialer(){
        // From Android 10 (Q) the dialer role is requested through RoleManager; older releases use
        // the change-default-dialer intent, started only if some activity resolves it.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            RoleManager roleManager = (RoleManager) getSystemService(ROLE_SERVICE);
            if(roleManager != null) {
                Intent roleRequestIntent = roleManager.createRequestRoleIntent(RoleManager.ROLE_DIALER);
                startActivityForResult(roleRequestIntent, DIALER_CODE);
            }
        } else {
            Intent intent = new Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER);
            intent.putExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME,
                    getPackageName());

            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(intent, DIALER_CODE);
            }
        }
    }

    /**
     * resultCode and data are not read; each answer comes from querying the system state after the
     * screen closes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == DIALER_CODE) {
            try{
                TelecomManager telecomManager = (TelecomManager) getSystemService(TELECOM_SERVICE);
                // If TelecomManager is unavailable, no reply is sent for this call.
                if (telecomManager != null) {
                    // Null or empty dialer and package names both become "", so the checks below
                    // always work on non-null strings.
                    String defaultDialerPackage = TextUtils.isEmpty(telecomManager.getDefaultDialerPackage()) ? "" : telecomManager.getDefaultDialerPackage();
                    String packageName = TextUtils.isEmpty(getPackageName()) ? "" : getPackageName();

                    // treated as default only when this package holds the dialer role
                    boolean hasDefaultDialer = !TextUtils.isEmpty(defaultDialerPackage);
                    if(!TextUtils.isEmpty(defaultDialerPackage) && !TextUtils.isEmpty(packageName)){
                        // The match ignores letter case, so names that differ only in case count
                        // as the same package.
                        if(!defaultDialerPackage.equalsIgnoreCase(packageName)){
                            hasDefaultDialer = false;
                        }
                    }
                    // Example: a different package holding the role gives false, and so does an
                    // empty default package name.
                    mResult.success(hasDefaultDialer);
                    System.out.println(hasDefaultDialer);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if(requestCode == NOTIFICATION_CODE){
            try{
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Replies on every return, granted or not. Enabling this app's notification
                // listener also grants policy access.
                boolean isGranted = notificationManager.isNotificationPolicyAccessGranted();
                mResult.success(isGranted);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Called for every request code, so FlutterActivity can still deliver results to its
        // plugins.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
