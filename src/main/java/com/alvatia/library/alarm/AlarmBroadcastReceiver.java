/*
 * Handles an alarm broadcast that carries timekeeper Alarm objects under the "alarms" extra. For
 * each alarm whose uid is not "intervalPushId", it starts AlarmService with that uid and time and
 * then calls notifyUser. notifyUser looks up the fired time in the alarm list SessionManager
 * stores and takes that entry's label, video and id. It then posts a notification whose tap opens
 * AlarmPreviewActivity with those values as extras. The _lblAlarm field holds the matched label
 * only for the length of one notifyUser call.
 */
package com.alvatia.library.alarm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.alvatia.library.AppDelegate;
import com.alvatia.library.R;
import com.alvatia.library.db.ContactItem;
import com.alvatia.library.util.SessionManager;
import com.tomergoldst.timekeeper.model.Alarm;

import java.util.List;

public class AlarmBroadcastReceiver extends BroadcastReceiver {
    /**
     * Cleared at each notifyUser call and assigned only when a stored alarm's time matches.
     */
    private String _lblAlarm;

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null context or intent makes the receiver return without starting the service or
        // notifying.
        if (context != null && intent != null) {
            // A missing or empty list also ends the call with no side effects.
            List<Alarm> alarms = intent.getParcelableArrayListExtra("alarms");
            if (alarms != null && alarms.size() > 0) {
                for (int i = 0; i <alarms.size() ; i++) {
                    // The uid is dereferenced by equalsIgnoreCase below, so each alarm must carry
                    // a non-null uid.
                    String msisdn = alarms.get(i).getUid();
                    long alarmTime = alarms.get(i).getTime();

                    //Skip the interval push alarm
                    if (msisdn.equalsIgnoreCase("intervalPushId")){}
                    else {
                        // The "id" extra holds the alarm's trigger time, not a stored alarm id.
                        // For example, uid "0812" firing at 1700000000000 sends msisdn "0812" and
                        // id 1700000000000.
                        Intent serviceIntent = new Intent(context, AlarmService.class);
                        serviceIntent.putExtra("msisdn", msisdn);
                        serviceIntent.putExtra("id", alarmTime);
                        context.startService(serviceIntent);

                        // The whole list is passed, but only timeMs picks the stored entry. With
                        // two alarms in one broadcast, two notifications are posted under id 1,
                        // and the second replaces the first.
                        notifyUser(context, alarms,alarmTime);
                    }
                }
            }
        }
    }

    private void notifyUser(Context context,  List<Alarm> alarms,long timeMs) {
        StringBuilder alarmIds = new StringBuilder();
        for (int i = 0, alarmsSize = alarms.size(); i < alarmsSize; i++) {
            alarmIds.append(alarms.get(i).getUid());
            if (i < alarmsSize - 1) {
                alarmIds.append(", ");
            }
        }
        // These defaults remain when no stored alarm matches, so id_alarm is sent as 0.
        String video = null;
        int idAlarm = 0;
        // The field belongs to the receiver instance, so it is reset here. A label from an earlier
        // call must not leak into this notification.
        _lblAlarm = null;
        List<AlarmListModel> alarmListModelList = SessionManager.getAlarmArrayList(context);
        if (alarmListModelList != null && alarmListModelList.size() > 0) {
            for (int i = 0; i < alarmListModelList.size(); i++) {
                // Matching needs exact millisecond equality, and the loop has no break. If stored
                // alarms at indexes 0 and 3 share the time, index 3's label, video and id win.
                if (alarmListModelList.get(i).getTimeInMs() == timeMs){
                    _lblAlarm = alarmListModelList.get(i).getLabel();
                    video = alarmListModelList.get(i).getVideo();
                    idAlarm = alarmListModelList.get(i).getId_alarm();

                }
            }
        }
        // The label comes from getLabel, which returns "" rather than null. The text is therefore
        // "" for an unlabelled match and null-safe when nothing matched.
        String text = "";
        if (TextUtils.isEmpty(_lblAlarm)) {
            text = "";
        } else {
            text = _lblAlarm;
        }

        Intent intent = new Intent(context, AlarmPreviewActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The same extras AlarmService gives the lock screen: with no alarm video, the profile's.
        ContactItem profile = SessionManager.getProfile(context);
        // This covers both a null video (no match) and "" (a match with no video, since getVideo
        // turns null into "").
        if (TextUtils.isEmpty(video) && profile != null) {
            video = profile.video_caller;
        }
        // AlarmPreviewActivity plays only when label and video are non-empty and id_alarm > 0.
        // When no stored alarm matched (id 0), the preview opens without a video.
        intent.putExtra("label", _lblAlarm).putExtra("video", video).putExtra("id_alarm", idAlarm);
        // The request code is fixed at 1, and FLAG_UPDATE_CURRENT makes a later alarm overwrite
        // the extras of an existing pending intent. Android 12 and later also require an explicit
        // mutability flag.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, AppDelegate.CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Alarm Notification")
                .setContentText(text)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 1 is constant, so each alarm replaces the previous notification instead
        // of adding one.
        if (notificationManager != null) {
            notificationManager.notify(1, builder.build());
        }
    }
}
