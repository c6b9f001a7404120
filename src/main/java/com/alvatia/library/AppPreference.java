/*
 * Stores and reads single string values, each in its own private preferences file named after the
 * key, with that key reused as the entry name.
 */
package com.alvatia.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class AppPreference {
	public static final String PREFIX = "prefix",
			SERIAL_SIM = "serialsim",
			CURRENT_MSISDN = "curmsisdn";

	// MEMBUAT PREFERNCES
	public static void setPreference(Context context, String name, String value) {
		if (context != null) {
			SharedPreferences.Editor editor = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit();
			editor.putString(name, value);
			editor.apply();
		}
	}

	// MENGAMBIL PREFERNCES
	public static String getPreference(Context context, String name) {
		// A null or empty name maps to the empty-named file; a null context throws here, unlike in
		// setPreference.
		if (TextUtils.isEmpty(name)) name = "";
		return context.getSharedPreferences(name, Context.MODE_PRIVATE)
				.getString(name, null);
	}

}
