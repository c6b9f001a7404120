/*
 * Small replacement for the TimeKeeper alarm library, on AlarmManager: each alarm is one
 * RTC_WAKEUP alarm whose broadcast (action com.tomergoldst.timekeeper.ALARM, this app's package)
 * carries it in the "alarms" list; persisted alarms are also kept in shared preferences until
 * they are past.
 */
package com.tomergoldst.timekeeper.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.tomergoldst.timekeeper.model.Alarm;

import java.util.ArrayList;
import java.util.Map;

/**
 * Schedules and cancels alarms for the context given to initialize. An alarm set again with the
 * same uid replaces the earlier one.
 */
public class TimeKeeper {
    private static final String ACTION = "com.tomergoldst.timekeeper.ALARM";
    private static final String EXTRA_ALARMS = "alarms";
    private static final String PREFS = "timekeeper_alarms";

    private static Context context;

    public static void initialize(Context context) {
        TimeKeeper.context = context.getApplicationContext();
    }

    /**
     * Schedules the broadcast at alarm's time: exact when the app may schedule exact alarms,
     * else as close as the system allows. A persisted alarm is also stored.
     */
    public static void setAlarm(Alarm alarm) {
        ArrayList<Alarm> alarms = new ArrayList<>();
        alarms.add(alarm);
        Intent intent = alarmIntent().putParcelableArrayListExtra(EXTRA_ALARMS, alarms);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                alarm.getUid().hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarm.getTime(), pendingIntent);
        } else {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarm.getTime(), pendingIntent);
        }

        SharedPreferences.Editor editor = prefs().edit().remove(alarm.getUid());
        if (alarm.isPersist()) {
            editor.putLong(alarm.getUid(), alarm.getTime());
        }
        editor.apply();
    }

    /**
     * Takes the alarm with this uid off AlarmManager and out of the store.
     */
    public static void cancelAlarm(String uid) {
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, uid.hashCode(),
                alarmIntent(), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (pendingIntent != null) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
        }
        prefs().edit().remove(uid).apply();
    }

    /**
     * Drops the stored alarms whose time has passed.
     */
    public static void removePastPersistAlarms() {
        long now = System.currentTimeMillis();
        SharedPreferences.Editor editor = prefs().edit();
        for (Map.Entry<String, ?> entry : prefs().getAll().entrySet()) {
            if ((Long) entry.getValue() <= now) {
                editor.remove(entry.getKey());
            }
        }
        editor.apply();
    }

    private static Intent alarmIntent() {
        return new Intent(ACTION).setPackage(context.getPackageName());
    }

    private static SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
