/*
 * Receives local broadcasts and reports them through one CityChangeListener. A loadingHide action
 * extra first produces "hide", then every broadcast with a non-null context and intent produces
 * its intent action string. Exceptions from the listener, including one from a listener never set,
 * are printed and dropped.
 */
package com.melsarex.mvicalls;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

public class UpdateList extends BroadcastReceiver {

    private CityChangeListener callback;

    void setListener(CityChangeListener listener) {
        callback = listener;
    }

    public void onReceive(Context ctx, Intent intent) {
        if (ctx != null && intent != null) {
            String action = intent.getStringExtra("action");
            if (!TextUtils.isEmpty(action)) {
                if (action.equalsIgnoreCase("loadingShow")) {
                    try {
                        System.out.println("show");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (action.equalsIgnoreCase("loadingHide")) {
                    try {
                        callback.onCityChange("hide");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            try {
                // Example: an intent with action CALLBACK_FLUTTER and extra loadingHide gives two
                // calls, "hide" and then the action string.
                callback.onCityChange(intent.getAction());
                System.out.println("true");
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }
}
