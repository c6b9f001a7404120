package com.alvatia.library.icallservices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Receives the answer and hang-up actions of the call notification and hands them to the call
 * screens as the local broadcast STATE_INCALL_RTC_CALL with "state" = "answare" or "decline".
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver {
    public static final String ACTION_ANSWER = "com.android.incallrtc.ACTION_ANSWER_VOICE_INCOMING_CALL";
    public static final String ACTION_DECLINE = "com.android.incallrtc.ACTION_DECLINE_INCOMING_CALL";
    public static final String ACTION_STATE_INCALL = "com.melsarex.mvicalls.STATE_INCALL_RTC_CALL";

    @Override
    public void onReceive(Context context, Intent intent) {
        String state;
        if (ACTION_ANSWER.equals(intent.getAction())) {
            state = "answare";
        } else if (ACTION_DECLINE.equals(intent.getAction())) {
            state = "decline";
        } else {
            return;
        }
        Intent stateIntent = new Intent(ACTION_STATE_INCALL);
        stateIntent.putExtra("state", state);
        LocalBroadcastManager.getInstance(context).sendBroadcast(stateIntent);
    }
}
