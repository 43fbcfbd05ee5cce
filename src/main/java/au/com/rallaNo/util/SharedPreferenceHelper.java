/*
 * Every call opens the same private preferences file, named by the shared_preferences string
 * resource, and reads or writes one string key.
 */
package au.com.rallaNo.util;

import android.content.Context;
import android.content.SharedPreferences;

import au.com.rallaNo.R;

/**
 * Strings in the app's shared preferences file.
 */
public class SharedPreferenceHelper {

	public static void SaveString(Context context, String key, String value) {
		// commit writes to disk before it returns, which blocks the calling thread, and its
		// success result is ignored.
		getSettings(context).edit().putString(key, value).commit();
	}

	/**
	 * "" when nothing is stored under key.
	 */
	public static String GetString(Context context, String key) {
		return getSettings(context).getString(key, "");
	}

	private static SharedPreferences getSettings(Context context) {
		return context.getSharedPreferences(context.getResources().getString(R.string.shared_preferences), Context.MODE_PRIVATE);
	}
}
