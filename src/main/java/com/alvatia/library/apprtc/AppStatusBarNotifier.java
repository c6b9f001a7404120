/*
 * Builds and posts one ongoing, high-priority call notification. Tapping it reopens a given
 * activity, and its buttons send answer or decline broadcasts to NotificationBroadcastReceiver. A
 * single shared instance holds the application context. updateNotification passes straight through
 * to showNotification, which posts only under RTC_IN_CALL, so each new call state replaces the
 * previous notification instead of adding another. clearAllNotifications cancels both ids the
 * class defines.
 */
package com.alvatia.library.apprtc;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.alvatia.library.R;
import com.alvatia.library.icallservices.NotificationBroadcastReceiver;

public class AppStatusBarNotifier {

    /**
     * Notification ids. Both are cancelled by clearAllNotifications, but showNotification posts
     * only under RTC_IN_CALL.
     */
    private static final int RTC_IN_CALL = 10, RTC_INCOMING_CALL = 20;

    private final Context applicationContext;
    private static AppStatusBarNotifier instance = null;

    private AppStatusBarNotifier(Context context) {
        // The application context is kept instead of the caller's activity, so the singleton can
        // outlive the activity that created it.
        this.applicationContext = context.getApplicationContext();
    }

    /**
     * Only the application context of the first caller's context is kept; contexts passed on later
     * calls are ignored.
     */
    public static AppStatusBarNotifier getInstance(Context context) {
        if (instance == null)
            instance = new AppStatusBarNotifier(context);

        return instance;
    }

    public void updateNotification(String title, String message, String callstate, Class<?> activityClass) {
        updateInCallNotification(title, message, callstate, activityClass);
    }

    private void updateInCallNotification(String title, String message, String callstate, Class<?> activityClass) {
        showNotification(title, message, callstate, activityClass);
    }

    public void clearAllNotifications() {
        NotificationManager nm = (NotificationManager) applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancel(RTC_IN_CALL);
            nm.cancel(RTC_INCOMING_CALL);
        }
    }

    /**
     * The builder is filled in a fixed order: base settings (ongoing, high priority), then the tap
     * intent, then content that depends on the platform level, then the action buttons chosen by
     * call state. On API 26 and later a notification must name a channel, so the channel is
     * created here on every call before posting. Older levels get a call category and a theme
     * colour instead.
     */
    public void showNotification(String title, String message, String callstate, Class<?> activityClass) {
        NotificationManager nm = (NotificationManager) applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            Notification.Builder builder = getNotificationBuilder();
            builder.setContentIntent(createLaunchPendingIntent(activityClass));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId = "";
                NotificationChannel notificationChannel = new NotificationChannel(channelId, "sinchrtc_notif", NotificationManager.IMPORTANCE_HIGH);
                builder.setAutoCancel(false);
                builder.setContentText(message);
                builder.setSmallIcon(R.drawable.ic_call_white_24dp);
                builder.setContentTitle(title);
                builder.setChannelId(channelId);

                nm.createNotificationChannel(notificationChannel);
            } else {
                builder.setContentText(message);
                builder.setSmallIcon(R.drawable.ic_call_white_24dp);
                builder.setContentTitle(title);
                builder.setCategory(Notification.CATEGORY_CALL);
                builder.setColor(applicationContext.getResources().getColor(R.color.dialer_theme_color));
            }

            // Null or empty state adds no buttons. "incoming" adds Answer and End call. Every
            // other value, "outgoing" included, adds End call only.
            if (!TextUtils.isEmpty(callstate)) {

                if (callstate.equals("incoming")) {
                    addAnswerAction(builder);
                    addHangupAction(builder);
                } else if (callstate.equals("outgoing")) {
                    addHangupAction(builder);
                } else {
                    addHangupAction(builder);
                }
            }

            // Posting again under the same id updates the existing notification in place.
            nm.notify(RTC_IN_CALL, builder.build());
        }
    }

    private void addAnswerAction(Notification.Builder builder) {
        PendingIntent piendingAnswerIntent = createNotificationPendingIntent(applicationContext,
                NotificationBroadcastReceiver.ACTION_ANSWER);
        builder.addAction(R.drawable.ic_call_white_24dp,
                applicationContext.getText(R.string.notification_action_answer),
                piendingAnswerIntent);
    }

    private void addHangupAction(Notification.Builder builder) {
        PendingIntent piendingHangUpIntent = createNotificationPendingIntent(applicationContext,
                NotificationBroadcastReceiver.ACTION_DECLINE);
        builder.addAction(R.drawable.ic_call_end_white_24dp,
                applicationContext.getText(R.string.notification_action_end_call),
                piendingHangUpIntent);
    }

    /**
     * Both actions use request code 0 and the same receiver class. The answer and decline
     * PendingIntents still stay separate because intent equality includes the action string.
     */
    private static PendingIntent createNotificationPendingIntent(Context context, String action) {
        Intent intent = new Intent(action, null, context, NotificationBroadcastReceiver.class);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE);
    }

    private PendingIntent createLaunchPendingIntent(Class<?> activityClass) {

        Intent intent = getInCallIntent(activityClass);
        return PendingIntent.getActivity(applicationContext, 0, intent, PendingIntent.FLAG_MUTABLE);

    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because the intent starts from outside an activity.
     * CLEAR_TOP brings back an existing instance of the target and drops any activities above it.
     */
    private Intent getInCallIntent(Class<?> activityClass) {

        final Intent inCallIntent = new Intent(Intent.ACTION_MAIN, null);
        inCallIntent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        inCallIntent.setClass(applicationContext, activityClass);
        return inCallIntent;
    }

    /**
     * setOngoing stops the user from swiping the notification away. The priority applies on levels
     * that predate channels.
     */
    private Notification.Builder getNotificationBuilder() {
        Notification.Builder builder = new Notification.Builder(applicationContext);
        builder.setOngoing(true);
        builder.setPriority(Notification.PRIORITY_HIGH);
        return builder;
    }
}
