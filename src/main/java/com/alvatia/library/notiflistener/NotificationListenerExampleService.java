/*
 * Reacts to posted and removed notifications in two ways. Call-category notifications from the two
 * messaging packages show or dismiss a caller video view through VideoToneUtils. Notifications on
 * the "adzan" channel from ALVATIA_PACKAGE_NAME start a prayer video alarm, shown as a lockscreen
 * activity or a floating window. The removed and count fields are shared across posts so that
 * repeated updates of one call trigger only once; the cancel path in stateHandler resets both.
 * Adzan video URLs are reloaded from preferences on every posted notification.
 */
package com.alvatia.library.notiflistener;

import android.app.KeyguardManager;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import com.alvatia.library.alarm.AlarmLockscreenActivity;
import com.alvatia.library.alarm.VideoAlarmView;
import com.alvatia.library.alarm.VideoAlarmViewLandscape;
import com.alvatia.library.db.ContactItem;
import com.alvatia.library.notiflistener.core.VideoToneUtils;
import com.alvatia.library.util.SessionManager;
import com.alvatia.library.util.Util;

import java.util.Objects;

/**
 * Listens for call notifications from WhatsApp and adzan notifications from the AlvaTia app.
 */
public class NotificationListenerExampleService extends NotificationListenerService {

    /*
        These are the package names of the apps. for which we want to
        listen the notifications
     */
    public static final String NOTIFY_CATEGORY = "call";

    public static final String WHATSAPP_PACK_NAME = "com.whatsapp";
    public static final String WHATSAPP_BUSINESS_PACK_NAME = "com.whatsapp.w4b";
    public static final String ALVATIA_PACKAGE_NAME = "com.melsarex.mvicalls";

    /**
     * Message ids passed to stateHandler: MSG_NOTIFY shows the caller view, and MSG_CANCEL and
     * MSG_DISMISS both dismiss it.
     */
    private static final int MSG_NOTIFY = 1;
    private static final int MSG_CANCEL = 2;
    private static final int MSG_ORDER = 4;
    private static final int MSG_DISMISS = 5;
    private String packageName;
    private String nCategory;
    private String channelId;
    private Notification.Action[] action;
    /**
     * Set true by the cancel branch of stateHandler and cleared at the start of every post.
     * notifyHandler treats a non-ongoing call notification as active only while this is false.
     */
    private boolean removed;
    private String phoneNumber;
    /**
     * Counts two-action call posts since the last cancel. Only the post that brings it to 1 acts,
     * so repeated updates are ignored until stateHandler resets it to 0.
     */
    public int count;
    private boolean isShow;
    /**
     * Filled by getAdzan; each is an empty string when its preference is missing.
     */
    public String urlAdzan, urlAdzanSubuh;

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn, RankingMap rankingMap, int reason) {
        // Only a WhatsApp (or Business) call notification's removal hides the caller view; other
        // removals leave it. removed is cleared here, then set true again by the cancel in
        // stateHandler.
        if (sbn != null && (WHATSAPP_PACK_NAME.equals(sbn.getPackageName()) || WHATSAPP_BUSINESS_PACK_NAME.equals(sbn.getPackageName()))
                && NOTIFY_CATEGORY.equals(sbn.getNotification().category)) {
            removed = false;
            stateHandler(MSG_CANCEL, sbn);
        }
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        removed = false;
        handlePostedNotification(sbn);
    }


    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    @Override
    public void onListenerConnected() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Active notifications can only be fetched once the listener is connected, hence the
            // API level guard.
            getActiveNotifications();
        }

    }

    @Override
    public void onListenerDisconnected() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Asks the system to reconnect this listener after a disconnect, on API 24 and later.
            requestRebind(new ComponentName(this, NotificationListenerExampleService.class));
        }
    }


    private void handlePostedNotification(StatusBarNotification statusBarNotification) {
        // Runs for every post, before the null check, so an adzan notification always uses the
        // latest stored URLs.
        getAdzan(getApplicationContext());
        if (statusBarNotification != null) {
            packageName = statusBarNotification.getPackageName();
            nCategory = statusBarNotification.getNotification().category;
            channelId = statusBarNotification.getNotification().getChannelId();
            System.out.println(channelId);
            if (!TextUtils.isEmpty(packageName) && packageName.equals(WHATSAPP_PACK_NAME)) {
                notifyHandler(nCategory, statusBarNotification);
            } else if (!TextUtils.isEmpty(packageName) && packageName.equals(WHATSAPP_BUSINESS_PACK_NAME)) {
                notifyHandler(nCategory, statusBarNotification);
            } else if (!TextUtils.isEmpty(packageName) && packageName.equals(ALVATIA_PACKAGE_NAME)) {
                System.out.println(packageName);
                String messages = statusBarNotification.getNotification().extras.getString(Notification.EXTRA_TEXT);
                // Objects.equals tolerates a null channel id, which then simply fails the match.
                if (Objects.equals(channelId, "adzan")){
                    // "Subuh" is tested first, so text containing both phrases plays the Subuh
                    // video with isSubuh true. Text with neither phrase starts nothing.
                    if (messages.contains("Subuh")){
                        alarmAdzan("Sholat yuk", urlAdzanSubuh, 2, true);
                    } else if (messages.contains("Saatnya Sholat:")){
                        alarmAdzan("Sholat yuk", urlAdzan, 2, false);
                    }
                }

            }
        }
    }

    /**
     * Picks a presentation from the keyguard state. A locked device starts AlarmLockscreenActivity
     * with the given video. A showing keyguard on an unlocked device starts the same activity,
     * substituting the profile's video_caller when video is empty. Otherwise a floating window is
     * shown, chosen by orientation. Nothing happens when KeyguardManager is null.
     */
    private void alarmAdzan(String label, String video, int idAlarm, boolean isSubuh) {
        final KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardManager != null) {
            boolean isDeviceLocked = keyguardManager.isDeviceLocked();
            boolean isKeyguardLocked = keyguardManager.isKeyguardLocked();
            if (isDeviceLocked) {
                try {
                    isShow = true;
                    Intent intent = new Intent(getApplicationContext(), AlarmLockscreenActivity.class);
                    // NEW_TASK is required to start an activity from a service context; combined
                    // with CLEAR_TASK it replaces any existing task for that activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra("label", label);
                    intent.putExtra("video", video);
                    intent.putExtra("isSubuh", isSubuh);
                    intent.putExtra("isAdzan", true);
                    intent.putExtra("id_alarm", idAlarm);

                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (isKeyguardLocked) {
                ContactItem profile = SessionManager.getProfile(NotificationListenerExampleService.this);
                video = TextUtils.isEmpty(video) ? profile.video_caller : video;
                try {
                    isShow = true;
                    Intent intent = new Intent(getApplicationContext(), AlarmLockscreenActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra("label", label);
                    intent.putExtra("isSubuh", isSubuh);
                    intent.putExtra("isAdzan", true);
                    intent.putExtra("video", video);
                    intent.putExtra("id_alarm", idAlarm);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // The landscape and portrait windows are chosen from the current resource
                // configuration at the moment the notification arrives.
                if (Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation) {
                    isShow = true;
                    // The landscape and portrait views take different argument lists.
                    VideoAlarmViewLandscape.showDummyFloatingWindow(getApplicationContext(), "6280000000000", idAlarm, "16:9", true,
                            false, true, true, video, label, true, isSubuh);
                } else {
                    isShow = true;
                    VideoAlarmView.showDummyFloatingWindow(getApplicationContext(), "6280000000000", idAlarm, "16:9", true,
                            false, true, true, video, label, false, true, isSubuh);
                }
            }
        }
    }

    /**
     * Handles only "call" category notifications that carry actions. For an ongoing post, exactly
     * two actions means the first such post shows the caller, while any other action count
     * dismisses. For a non-ongoing active post, the first two-action post dismisses if its first
     * action is a call-back title and shows the caller otherwise. Example: an ongoing two-action
     * post moves count from 0 to 1 and shows the view; the next update makes count 2 and does
     * nothing; a removal cancels and resets count to 0.
     */
    private void notifyHandler(String notify, StatusBarNotification sbn) {
        if (!TextUtils.isEmpty(notify) && notify.equals(NOTIFY_CATEGORY)) {
            action = sbn.getNotification().actions;
            boolean activeNotification = sbn.isOngoing();
            System.out.println(activeNotification);
            // onNotificationPosted clears removed before this runs, so a non-ongoing post here is
            // treated as active.
            if (!activeNotification) {
                activeNotification = !removed;
            }
            if ((action != null && action.length > 0) && sbn.isOngoing()) {
              if (action.length == 2){
                  count += 1;
                  if (count == 1){
                      stateHandler(MSG_NOTIFY, sbn);
                  }
              } else{
                  stateHandler(MSG_CANCEL, sbn);
              }
            } else if ((action != null && action.length > 0) && activeNotification) {
               if (action.length == 2){
                   count += 1;
                   System.out.println(removed);
                   String actionTitle0 = action[0].title.toString();
                   if (count == 1){
                       // A first action titled with either call-back label marks the call as
                       // finished, so the view is dismissed instead of shown.
                       if (actionTitle0.equals("Panggil lagi") || actionTitle0.equals("Call back")){
                           removed = false;
                           stateHandler(MSG_CANCEL, sbn);
                       } else {
                           removed = false;
                           stateHandler(MSG_NOTIFY, sbn);
                       }
                   }

               } else{
                   removed = false;
                   stateHandler(MSG_CANCEL, sbn);
               }
            }
        }
    }

    /**
     * Resolves a caller number from the notification title. A title matching Patterns.PHONE is
     * formatted directly; any other title is treated as a contact name and looked up. The view is
     * shown only when getCallerID finds the formatted number in the database, and a failure inside
     * showView is caught and printed.
     */
    private void userHandler(StatusBarNotification sbn) {
        if (sbn != null) {
            Bundle extras = sbn.getNotification().extras;
            if (extras != null) {
                String title = extras.getString(Notification.EXTRA_TITLE);
                if (!TextUtils.isEmpty(title)) {
                    if (SyncContactHandler.isValidPhoneNo(title)) {
                        // The prefix code stored by the app is used when non-empty; otherwise "62"
                        // is passed to the formatter.
                        phoneNumber = Util.formatMSISDNREG(title, !TextUtils.isEmpty(Util.getFlutterPrefixCode(getApplicationContext())) ? Util.getFlutterPrefixCode(getApplicationContext()) : "62");
                        if (!TextUtils.isEmpty(phoneNumber) && SyncContactHandler.getCallerID(phoneNumber, getApplicationContext())) {
                            try {
                                VideoToneUtils.getInstance(getApplicationContext()).showView(phoneNumber, true, true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // The title is a contact name: look up its phone number
                        SyncContactHandler handler = SyncContactHandler.getInstance(getApplicationContext());
                        // selectionContactWithName returns an empty string when no contact
                        // matches.
                        phoneNumber = handler.selectionContactWithName(title);
                        phoneNumber = Util.formatMSISDNREG(phoneNumber, !TextUtils.isEmpty(Util.getFlutterPrefixCode(getApplicationContext())) ? Util.getFlutterPrefixCode(getApplicationContext()) : "62");
                        if (!TextUtils.isEmpty(phoneNumber) && SyncContactHandler.getCallerID(phoneNumber, getApplicationContext())) {
                            try {
                                VideoToneUtils.getInstance(getApplicationContext()).showView(phoneNumber, true, true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads from the preferences file used by the Flutter shared_preferences plugin, whose keys
     * carry the "flutter." prefix.
     */
    public void getAdzan(Context context) {
        if (context != null) {
            final SharedPreferences prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
            if (prefs != null) {
                urlAdzan = prefs.getString("flutter.adzan", "");
                urlAdzanSubuh = prefs.getString("flutter.adzanSubuh", "");

                System.out.println(urlAdzan);
                System.out.println(urlAdzanSubuh);
            }
        }
    }

    /**
     * MSG_NOTIFY clears removed and resolves the caller. The two dismiss ids set removed, clear
     * isShow, dismiss the view and reset count. Any other id, such as MSG_ORDER, does nothing.
     */
    private void stateHandler(int msgId, StatusBarNotification sbn) {
        switch (msgId){
            case MSG_NOTIFY:
                removed = false;
                userHandler(sbn);
                break;
            case MSG_CANCEL:
            case MSG_DISMISS:
                // If the first dismissView throws, the catch calls it once more.
                try {
                    removed = true;
                    isShow = false;
                    VideoToneUtils.getInstance(getApplicationContext()).dismissView();
                }catch (Exception e){
                    isShow = false;
                    VideoToneUtils.getInstance(getApplicationContext()).dismissView();
                    e.printStackTrace();
                }
                // Resetting count lets the next two-action call post trigger again.
                count = 0;
                break;
        }
    }
}
