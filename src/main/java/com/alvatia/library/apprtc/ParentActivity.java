package com.alvatia.library.apprtc;

import android.Manifest;
import android.graphics.Color;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base activity that names the runtime permissions the app's jobs need.
 */
public class ParentActivity extends AppCompatActivity {
    /**
     * Contacts for the sync, phone state and microphone for calls.
     */
    public static String[] permissions = {
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.RECORD_AUDIO
    };

    /**
     * The colour with its opacity set to ratio (0 transparent, 1 opaque).
     */
    public static int getColorWithAlpha(int color, float ratio) {
        return Color.argb(Math.round(255 * ratio), Color.red(color), Color.green(color), Color.blue(color));
    }
}
