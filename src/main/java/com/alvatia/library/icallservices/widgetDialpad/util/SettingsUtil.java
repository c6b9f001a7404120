package com.alvatia.library.icallservices.widgetDialpad.util;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.alvatia.library.R;

public class SettingsUtil {
    private static final String DEFAULT_NOTIFICATION_URI_STRING =
            Settings.System.DEFAULT_NOTIFICATION_URI.toString();

    /**
     * Update the specified handler with a message pertaining to the name of
     * the ringtone specified by the given key and ringtone type.
     *
     * @param context The context used to read preferences, ringtones and strings
     * @param handler The handler to update once the ringtone name is fetched
     * @param ringtoneType The ringtone type being updated, used for fetching the current default
     * @param prefKey The key to fetch the ringtone preference for in the default SharedPreferences
     * @param msgId The id of the message to update the Handler with
     */
    public static void updateRingtoneName(Context context, Handler handler, int ringtoneType,
                                          String prefKey, int msgId) {
        final Uri ringtoneUri;
        boolean defaultRingtone = false;
        // For the phone ringtone the system default is read directly and prefKey is ignored.
        // defaultRingtone stays false, so the name is sent as is.
        if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(context, ringtoneType);
        } else {
            // A missing preference falls back to the default notification URI, so an unset key
            // means "default", not silent. An empty string means silent.
            final String uriString = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString(prefKey, DEFAULT_NOTIFICATION_URI_STRING);
            if (TextUtils.isEmpty(uriString)) {
                // Silent ringtone.
                ringtoneUri = null;
            } else if (uriString.equals(DEFAULT_NOTIFICATION_URI_STRING)) {
                // Default notification ringtone.
                ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(
                        context, ringtoneType);
                defaultRingtone = true;
            } else {
                ringtoneUri = Uri.parse(uriString);
            }
        }

        // Resolve the ringtone name to send to the handler
        String ringtoneName = context.getString(R.string.ringtone_unknown);
        // The name stays "unknown" when the URI yields no Ringtone, when the title is empty, or
        // when the title lookup throws SQLiteException.
        if (ringtoneUri == null) {
            ringtoneName = context.getString(R.string.ringtone_silent);
        } else {
            final Ringtone tone = RingtoneManager.getRingtone(context, ringtoneUri);
            if (tone != null) {
                try {
                    final String name = tone.getTitle(context);
                    if (!TextUtils.isEmpty(name)) {
                        ringtoneName = name;
                    }
                } catch (SQLiteException e) {
                    e.printStackTrace();
                }
            }
        }
        // The name arrives as the message's obj on the handler's thread. For the default
        // notification ringtone it is wrapped in default_notification_description.
        handler.sendMessage(handler.obtainMessage(msgId,
                defaultRingtone ? context.getString(
                        R.string.default_notification_description, ringtoneName) : ringtoneName));
    }
}
