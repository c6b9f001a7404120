/*
 * Gives access to the private "alvatia_preference" SharedPreferences file, either through a
 * singleton that init creates from the first Context it gets or through static methods that take a
 * Context each time.
 */
package com.alvatia.library.alarm;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Process-wide holder for the "alvatia_preference" file, opened in private mode.
 */
public class PreferenceUtil {
    public static final String NAME = "alvatia_preference";
    public static final String ALARM = "alarm";
    public static final String REPEAT_ALARM = "repeat_alarm";
    public static final String ADZAN = "adzan";
    public static final String ADZAN_SUBUH = "adzan_subuh";
    public static final String TOKEN_FCM = "token_fcm";
    private final Context context;
    private static PreferenceUtil instance;

    private PreferenceUtil(Context context) {
        this.context = context;
    }

    /**
     * Only the first call stores its context; later calls return the same instance and ignore
     * their argument.
     */
    public static PreferenceUtil init(Context context) {
        if (instance == null) {
            instance = new PreferenceUtil(context);
        }

        return instance;
    }

    /**
     * Returns null until init has been called.
     */
    public static PreferenceUtil getInstance() {
        return instance;
    }

    public SharedPreferences getPref() {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * Each call returns a new editor; edits persist only after apply or commit.
     */
    public SharedPreferences.Editor getEditor() {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit();
    }

    public static SharedPreferences getPref(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static SharedPreferences.Editor getEditor(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit();
    }
}
