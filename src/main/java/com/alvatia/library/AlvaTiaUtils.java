/*
 * Collects device setup and calling helpers behind one shared instance. These helpers ask to
 * become the default dialer, check dialer and do-not-disturb status, open vendor
 * background-permission screens, register the device, schedule alarms, place data calls and start
 * contact sync. Most methods take the calling Activity as their context; only callWithDataClicked
 * uses the context kept from the first getInstance call. Registration and alarm setup enqueue
 * Retrofit requests whose callbacks save results through SessionManager, so those saves land after
 * the methods return.
 */
package com.alvatia.library;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.alvatia.library.alarm.AlarmListModel;
import com.alvatia.library.apprtc.OutgoingScreenActivity;
import com.alvatia.library.apprtc.SinchConnection;
import com.alvatia.library.db.ContactDBManager;
import com.alvatia.library.db.ContactItem;
import com.alvatia.library.db.DBHelper;
import com.alvatia.library.db.UserTable;
import com.alvatia.library.http.ServicesFactory;
import com.alvatia.library.pojo.APIResponse;
import com.alvatia.library.pojo.RawModel;
import com.alvatia.library.services.DownloadVideoService;
import com.alvatia.library.sync.SyncContactManager;
import com.alvatia.library.sync.SyncContactServices;
import com.alvatia.library.util.EncryptedManager;
import com.alvatia.library.util.PermissionUtil;
import com.alvatia.library.util.ProtectPermission;
import com.alvatia.library.util.SessionManager;
import com.tomergoldst.timekeeper.core.TimeKeeper;
import com.tomergoldst.timekeeper.model.Alarm;

import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AlvaTiaUtils {
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    static AlvaTiaUtils instance;
    /**
     * Only callWithDataClicked reads this, and it is whatever Context the first getInstance caller
     * passed.
     */
    Context applicationContext;
    private DBHelper dbHelper;
    private String username;

    /**
     * Returns the shared instance and discards the Context passed on any later call, so
     * getInstance(activityB) after getInstance(appCtx) still holds appCtx.
     */
    public static AlvaTiaUtils getInstance(Context applicationContext) {
        if (instance == null) {
            instance = new AlvaTiaUtils(applicationContext);
        }
        return instance;
    }

    private AlvaTiaUtils(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    /**
     * Request code 1 reaches onActivityResult. The older intent is skipped when nothing can
     * handle it.
     */
    public void setPermission(Activity context) {
        // Android 10 and later grant the dialer through the role manager; earlier versions use the
        // telecom change-default-dialer intent that names this package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            RoleManager roleManager = (RoleManager) context.getSystemService(Context.ROLE_SERVICE);
            // With no role service nothing is launched, so no result arrives for request code 1.
            if (roleManager != null) {
                Intent roleIntent = roleManager.createRequestRoleIntent(RoleManager.ROLE_DIALER);
                context.startActivityForResult(roleIntent, 1);
            }
        } else {
            Intent intent = new Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER);
            intent.putExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME, context.getPackageName());
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivityForResult(intent, 1);
            }
        }
    }

    public boolean checkAppDefault(Activity context) {
        boolean status = false;
        try {
            TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
            if (telecomManager != null) {
                // Null or empty package names become empty strings, so the comparison below never
                // dereferences null.
                String defPack = TextUtils.isEmpty(telecomManager.getDefaultDialerPackage()) ? "" : telecomManager.getDefaultDialerPackage();
                String appName = TextUtils.isEmpty(context.getPackageName()) ? "" : context.getPackageName();
                // True when the default dialer package matches ignoring case. False when there is
                // no default dialer, the telecom service is missing or a call throws.
                status = (!TextUtils.isEmpty(defPack) && defPack.equalsIgnoreCase(appName));
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return status;
    }


    /**
     * Expects results to hold at least four entries in this order: msisdn, os, SIM serial, device
     * id. Fewer entries throw IndexOutOfBoundsException, and a null entry throws on toString, in
     * both cases before anything is saved. The raw model is saved to the session before
     * EncryptedManager is created, and its cipher string is then sent to register.
     */
    public void getContactItem(Activity context,List results) {
        RawModel rawModel = new RawModel();
        rawModel.setMsisdn(results.get(0).toString());
        rawModel.setOs(results.get(1).toString());
        rawModel.setSerial_sim(results.get(2).toString());
        rawModel.setDevice_id(results.get(3).toString());
        SessionManager.saveRawModel(context,rawModel);
        new EncryptedManager(context, new EncryptedManager.ParsingCallback() {
            @Override
            public void onSuccess(String chiper) {
                ServicesFactory.getService(context).register(chiper).enqueue(new Callback<APIResponse<ContactItem>>() {
                    @Override
                    public void onResponse(Call<APIResponse<ContactItem>> call, Response<APIResponse<ContactItem>> response) {
                        // Both the HTTP status and the API-level flag must report success; a
                        // response that fails the API flag is dropped without any message.
                        if (response.body() != null && response.isSuccessful()) {
                            if (response.body().isSuccessful()) {
                                ContactItem contactItem = response.body().data;
                                if (contactItem != null) {
                                    SessionManager.saveProfile(context, contactItem);
                                    // The download service is started only after a profile has
                                    // been saved, once per successful registration.
                                    context.startService(new Intent(context, DownloadVideoService.class));
                                } else {
                                    System.out.println("Failure");
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<APIResponse<ContactItem>> call, Throwable t) {
                        System.out.println("Failure");
                    }
                });
            }

            @Override
            public void onFailure() {
                System.out.println("Failure");

            }
        });
    }


    /**
     * Returns true only when notification policy access is granted; any exception, including one
     * from a missing notification service, yields false.
     */
    public boolean checkDoNotDisturb(Activity context) {
        boolean status = false;
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager.isNotificationPolicyAccessGranted() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                status = notificationManager.isNotificationPolicyAccessGranted();
            }

        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return status;
    }

    /**
     * Launches every vendor auto-start or background screen that resolves on this device, in array
     * order, so several screens can open in turn. The first launch that throws ends the loop, and
     * the remaining intents are not tried.
     */
    public void callProtected(Activity context) {
        Intent[] intents = {ProtectPermission.permission.INTENT_ASUS,
                ProtectPermission.permission.INTENT_COLOROS,
                ProtectPermission.permission.INTENT_HUAWEI,
                ProtectPermission.permission.INTENT_IQOO,
                ProtectPermission.permission.INTENT_IQOO_STARTUP,
                ProtectPermission.permission.INTENT_LETV,
                ProtectPermission.permission.INTENT_XIAOMI,
                ProtectPermission.permission.INTENT_OPPO1,
                ProtectPermission.permission.INTENT_OPPO2,
                ProtectPermission.permission.INTENT_OPPO3,
                ProtectPermission.permission.INTENT_FLOATING_OPPO1,
                ProtectPermission.permission.INTENT_FLOATING_OPPO2,
                ProtectPermission.permission.INTENT_FLOATING_OPPO3,
                ProtectPermission.permission.INTENT_VIVO};

        for (Intent intent : intents) {
            // MATCH_DEFAULT_ONLY limits the check to activities that accept the default category;
            // intents for screens absent on this device are skipped.
            if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                try {
                    context.startActivity(intent);
                } catch (Exception ex) {
                    break;
                }
            }
        }
    }

    /**
     * Opens a vendor permission editor for this package through an explicit component. There is no
     * resolve check, so on devices without that component startActivity throws
     * ActivityNotFoundException to the caller.
     */
    public void widowsRunningBackground(Activity activity) {
        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
        ComponentName componentName = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
        intent.setComponent(componentName);
        intent.putExtra("extra_pkgname", activity.getPackageName());
        activity.startActivity(intent);
    }

    /**
     * Opens the system screen where the user grants notification listener access; no result comes
     * back.
     */
    public void notificationListener(Activity context) {
        Intent myIntent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
        context.startActivity(myIntent);
    }

    /**
     * Sets a non-persisted alarm under key at the millisecond value in milis; a non-numeric string
     * throws NumberFormatException after the alarm-list request is already enqueued. That request
     * is only enqueued, so its list may be saved after the alarm is set.
     */
    public void setAlarm(Activity context, String key, String milis) {
        System.out.println(key);
        generateAlarm(context, key);
        TimeKeeper.initialize(context);
        long milisAlarm = Long.parseLong(milis);
        Alarm alarm = new Alarm(key, milisAlarm);
        alarm.setPersist(false);
        TimeKeeper.setAlarm(alarm);
        // Unlike setAlarmSchedule, this also asks TimeKeeper to drop past persisted alarms after
        // setting the new one.
        TimeKeeper.removePastPersistAlarms();

    }

    /**
     * Behaves like setAlarm, except that the alarm is marked persistent and no past alarms are
     * removed.
     */
    public void setAlarmSchedule(Activity context, String key, String milis) {
        System.out.println(key);
        generateAlarm(context, key);
        TimeKeeper.initialize(context);
        long milisAlarm = Long.parseLong(milis);
        Alarm alarm = new Alarm(key, milisAlarm);
        alarm.setPersist(true);
        TimeKeeper.setAlarm(alarm);

    }

    /**
     * Saves the fetched list only for a successful, non-empty response; an empty or null list
     * leaves any earlier saved list in place.
     */
    private void generateAlarm(Activity context, String key) {
        ServicesFactory.getService(context).getListAlarm(key).enqueue(new Callback<APIResponse<List<AlarmListModel>>>() {
            @Override
            public void onResponse(Call<APIResponse<List<AlarmListModel>>> call, Response<APIResponse<List<AlarmListModel>>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    List<AlarmListModel> data = response.body().data;
                    if (data != null && data.size() > 0) {
                        SessionManager.saveAlarmArrayList(context, data);
                    }
                }
            }

            @Override
            public void onFailure(Call<APIResponse<List<AlarmListModel>>> call, Throwable t) {
                System.out.println("Failure");
            }
        });

    }

    /**
     * Calls destination through the Sinch service with empty headers, and does nothing while the
     * service interface is null. The outgoing screen opens only when a non-empty call id comes
     * back, and it gets that id and the destination as extras.
     */
    public void callWithDataClicked(String destination) {
        HashMap<String, String> headers = new HashMap<>();
        if (SinchConnection.getInstance(applicationContext).getSinchServiceInterface() != null) {
            try {
                com.sinch.android.rtc.calling.Call call = SinchConnection.getInstance(applicationContext).getSinchServiceInterface().callUser(destination, headers);

                if (call != null) {
                    String callId = call.getCallId();

                    if (!TextUtils.isEmpty(callId)) {

                        Intent callScreen = new Intent(applicationContext, OutgoingScreenActivity.class);
                        // NEW_TASK is required because the stored context need not be an Activity.
                        callScreen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        callScreen.putExtra("CALL_ID", callId);
                        callScreen.putExtra("id", destination);
                        applicationContext.startActivity(callScreen);
                    }
                }
            } catch (Exception ex) {
                System.out.println(ex);
            }

        }


    }

    /**
     * Starts the sync service only when mobile data or Wi-Fi is connected or connecting,
     * READ_CONTACTS is granted and no sync is already running. A missing permission or a running
     * sync is silent, while no connection shows a toast.
     */
    public void syncContact(Activity context) {

        String[] permissions = {Manifest.permission.READ_CONTACTS};
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            // A device without a mobile (or Wi-Fi) radio has no network info of that type.
            NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            boolean isMobileData = mobile != null && mobile.isConnectedOrConnecting();
            boolean isWiFi = wifi != null && wifi.isConnectedOrConnecting();
            System.out.println(isMobileData + " " + "net" + " " + isWiFi);
            if (isMobileData || isWiFi) {
                if (PermissionUtil.hashPermission(context, permissions) && !SyncContactManager.getInstance(context).isSynchronizing()) {
                    context.startService(new Intent(context, SyncContactServices.class));
                }
            } else {
                Toast.makeText(context, "No Connection", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Writes stat into the status column of the contact keyed by id_server; ContactDBManager
     * decides how the row is matched.
     */
    public void updateSync(Activity context, String id_server, String stat) {
        ContentValues cv = new ContentValues();
        cv.put(UserTable.UserEntry.COLUMN_NAME_STATUS, stat);
        ContactDBManager.getInstance(context).updateContact(id_server, cv);
    }
}
