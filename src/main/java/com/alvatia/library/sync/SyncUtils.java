/*
 * Holds the shared helpers for the sync services. It decides when a sync may run by comparing a
 * stored "last_sync" time with an interval and asking the contact sync manager whether a run is
 * already in progress. It also shows and cancels an ongoing progress notification and shows a
 * separate status notification. It requests missing runtime permissions and keeps a "1"/"0"
 * sync-done flag in its own preferences file. Progress and status notifications use different ids,
 * so one never replaces the other.
 */
package com.alvatia.library.sync;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.alvatia.library.R;
import com.alvatia.library.apprtc.ParentActivity;
import com.alvatia.library.util.PreferenceUtil;

import java.util.ArrayList;
import java.util.List;

public class SyncUtils {

    /**
     * Ten minutes in milliseconds (10 × 60 × 1000 = 600000), subtracted by setLastGetCharge.
     */
    private final static long TEN_MINUTES = 600000;
    private static long SYNC_INTERVAL = 60 * 60 * 6 * 1000;
    private static final int NOTIFICATION_ID = 0;
    /**
     * Status notification id, kept apart from NOTIFICATION_ID so a status message does not replace
     * or cancel the progress notification.
     */
    private static final int NOTIFICATION_STATUS = 444;
    private static long SYNC_TRIGGERED_AT = 60 * 60 * 6 * 1000;
    static String CHANNEL_ID = "my_channel_01";
    /**
     * Name of a separate SharedPreferences file used only by checkSyncStatus and
     * updateSyncPreference, not the PreferenceUtil file.
     */
    public static final String SYNC_CONTACT_PREFERENCE = "syncContact";
    public static final String SYNC_CONTACT_STATUS = "sync_status";


    public interface SYNC {
        void startSYNC();
    }


    /**
     * A sync is allowed when it has never run (stored time 0) or the last run is older than
     * interval, and only if a contact sync is not running. Example: with interval 21600000 (six
     * hours), a last sync two hours ago gives difference 7200000 ≤ interval, so it returns false.
     */
    public static boolean canPerformSync(Context context, long interval) {
        long lastUpdate = PreferenceUtil.getPref(context).getLong("last_sync", 0);
        long now = System.currentTimeMillis();

        long difference = now - lastUpdate;

        // Zero is the default when "last_sync" was never written, so a first run is never blocked
        // by the interval check.
        if (lastUpdate != 0 && difference <= interval) {
            return false;
        }
        return !SyncContactManager.getInstance(context.getApplicationContext()).isSynchronizing();
    }


    /**
     * Uses commit, which writes synchronously, so a canPerformSync call made right after sees the
     * new time.
     */
    public static void setLastSync(Context context) {
        PreferenceUtil.getEditor(context).putLong("last_sync", System.currentTimeMillis()).commit();
    }

    /**
     * Stores the current time backdated by ten minutes. Example: at 1000000000 ms it stores
     * 999400000.
     */
    public static void setLastGetCharge(Context context) {
        PreferenceUtil.getEditor(context).putLong(PreferenceUtil.LASTGET, System.currentTimeMillis() - TEN_MINUTES).commit();
    }

    /**
     * Toast must be shown from a thread with a Looper, so the call is posted to the main looper.
     * This lets service worker threads call it.
     */
    public static void showToastInService(Context context, String message) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Returns true only when every permission in ParentActivity.permissions is granted. Otherwise
     * it asks for just the missing ones and returns false, and the answer arrives later in the
     * activity's onRequestPermissionsResult with request code 789. An empty permission list
     * returns true.
     */
    public static boolean checkPermission(Activity context) {
        List<String> needApproval = new ArrayList<>();
        for (String permission : ParentActivity.permissions) {
            if (ContextCompat.checkSelfPermission(context, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                needApproval.add(permission);
            }
        }

        if (!needApproval.isEmpty()) {
            // Presizing the array lets toArray fill it in place instead of allocating a new one.
            String[] requests = new String[needApproval.size()];
            ActivityCompat.requestPermissions(context, needApproval.toArray(requests), 789);
            return false;
        }
        return true;
    }

    /**
     * Posts an ongoing notification under NOTIFICATION_ID, so repeated calls update the same
     * notification in place and hideNotificationProgress removes it. setOngoing keeps the user
     * from swiping it away while the sync runs.
     */
    public static void showNotificationProgress(Context context, String message) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On Android O and later a notification is shown only if its channel exists, so
                // the channel is registered before notify.
                String id = "alvatia_channel";
                NotificationChannel notificationChannel = new NotificationChannel(id, "alvatia_notification", NotificationManager.IMPORTANCE_HIGH);

                notification = new Notification.Builder(context)
                        .setOngoing(true)
                        .setAutoCancel(false)
                        .setContentTitle("Sync")
                        .setContentText(message)
                        .setSmallIcon(R.mipmap.icx_notif)
                        .setChannelId(id)
                        .build();

                manager.createNotificationChannel(notificationChannel);
                manager.notify(NOTIFICATION_ID, notification);
            } else {
                notification = new Notification.Builder(context)
                        .setOngoing(true)
                        .setAutoCancel(false)
                        .setVisibility(Notification.VISIBILITY_PRIVATE)
                        .setContentTitle("Sync")
                        .setContentText(message)
                        .setSmallIcon(R.mipmap.icx_notif)
                        .setProgress(0, 0, true)
                        .build();
                manager.notify(NOTIFICATION_ID, notification);
            }
        } else {
            notification = new Notification.Builder(context)
                    .setOngoing(true)
                    .setAutoCancel(false)
                    .setContentTitle("Sync")
                    .setContentText(message)
                    .setSmallIcon(R.mipmap.icx_notif)
                    .setProgress(0, 0, true)
                    .build();
            manager.notify(NOTIFICATION_ID, notification);
        }

    }


    /**
     * Each call replaces the previous status notification because the id is always
     * NOTIFICATION_STATUS. Auto-cancel removes it when the user taps it, and BigTextStyle lets
     * long messages expand past one line.
     */
    public static void showStatusNotification(Context context, String project, String title, String message) {
        Notification notification;
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        /* Build the notification per API level: a channel on O and up, visibility on Lollipop and up */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String id = "alvatia_notif";
                NotificationChannel notificationChannel = new NotificationChannel(id, "alvatia_notif", NotificationManager.IMPORTANCE_HIGH);

                notification = mBuilder
                        .setAutoCancel(true)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setSmallIcon(R.mipmap.icx_notif)
                        .setChannelId(id)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                        .build();

                manager.createNotificationChannel(notificationChannel);
                manager.notify(NOTIFICATION_STATUS, notification);
            } else {
                notification = mBuilder
                        .setAutoCancel(true)
                        .setVisibility(Notification.VISIBILITY_PRIVATE)
                        .setContentTitle(title)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                        .setContentText(message)
                        .setSmallIcon(R.mipmap.icx_notif)
                        .build();
                manager.notify(NOTIFICATION_STATUS, notification);
            }
        } else {
            notification = mBuilder
                    .setAutoCancel(true)
                    .setContentTitle(title)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setContentText(message)
                    .setSmallIcon(R.mipmap.icx_notif)
                    .build();
            manager.notify(NOTIFICATION_STATUS, notification);
        }
    }

    /**
     * Cancels only the progress notification; a status notification posted under
     * NOTIFICATION_STATUS stays visible.
     */
    public static void hideNotificationProgress(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(NOTIFICATION_ID);
    }

    /**
     * Returns true only when the stored status is exactly "1". A missing key defaults to "0" and
     * gives false.
     */
    public static boolean checkSyncStatus(Context context) {
        SharedPreferences pref = context.getSharedPreferences(SYNC_CONTACT_PREFERENCE, Context.MODE_PRIVATE);
        String status = pref.getString(SYNC_CONTACT_STATUS, "0");
        boolean isSync = status.equals("1");
        Log.i("Cek Sync ", "" + isSync);
        return isSync;
    }


    /**
     * Marks the sync as done. apply updates the in-memory value at once and writes to disk in the
     * background, so checkSyncStatus in the same process sees "1" immediately.
     */
    public static void updateSyncPreference(Context context) {
        SharedPreferences pref = context.getSharedPreferences(SYNC_CONTACT_PREFERENCE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(SYNC_CONTACT_STATUS, "1");
        editor.apply();
    }

}
