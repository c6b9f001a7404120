package com.alvatia.library.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;

/**
 * Phone number, prefix and screen helpers shared by the database layer and the floating windows.
 */
public class Util {

    /**
     * Gives the registered form of a phone number: only its digits are kept, and a leading 0
     * becomes the country prefix. Example: "0812-3456" with "62" gives "628123456", and
     * "+62 812 3456" gives "628123456". A null number, or one with no digits, gives "". A null
     * prefix counts as "".
     */
    public static String formatMSISDNREG(String number, String prefix) {
        if (number == null) {
            return "";
        }
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < number.length(); i++) {
            char c = number.charAt(i);
            if (c >= '0' && c <= '9') {
                digits.append(c);
            }
        }
        if (digits.length() > 0 && digits.charAt(0) == '0') {
            digits.replace(0, 1, prefix == null ? "" : prefix);
        }
        return digits.toString();
    }

    /**
     * The country prefix the Dart side stores. Flutter's shared_preferences plugin keeps its keys
     * in "FlutterSharedPreferences" with a "flutter." prefix. "" when unset or with no context.
     */
    public static String getFlutterPrefixCode(Context context) {
        String prefixCode = "";
        if (context != null) {
            SharedPreferences sharedPref = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
            if (sharedPref != null) {
                prefixCode = sharedPref.getString("flutter.prefixCode", "");
            }
        }
        return prefixCode;
    }

    /**
     * {width, height} of the display in pixels, from the context's display metrics. Example: a
     * 1080 x 2400 phone in portrait gives {1080, 2400}.
     */
    public static int[] getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }
}
