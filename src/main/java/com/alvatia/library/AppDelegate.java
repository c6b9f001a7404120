/*
 * Initializes TimeKeeper once per process start and, on Android 8 and later, registers the
 * high-importance channel whose id CHANNEL_ID alarm notifications must use.
 */
package com.alvatia.library;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.tomergoldst.timekeeper.core.TimeKeeper;

public class AppDelegate extends Application {

	public static final String CHANNEL_ID = "alarm_notifications_07";
	/**
	 * Starts as null, and this class never assigns it.
	 */
	public static SimpleCache mSimpleCache = null;

	@Override
	public void onCreate() {
		super.onCreate();
		TimeKeeper.initialize(this);
		// The alarm notifications post to this channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			getSystemService(NotificationManager.class).createNotificationChannel(
					new NotificationChannel(CHANNEL_ID, "Alarm", NotificationManager.IMPORTANCE_HIGH));
		}
	}

}
