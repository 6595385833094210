/*
 * Reads and writes one string at a time in a private SharedPreferences file chosen by name on each
 * call. Nothing is cached, so every call looks the file up again through the Context.
 */
package com;

import android.content.Context;

/**
 * Single string values kept in a named SharedPreferences file.
 */
public final class SharedPreferencesUtil {

	private SharedPreferencesUtil() {
	}

	/**
	 * The value of key in the file, "" when none is stored.
	 */
	public static String get(Context context, String file, String key) {
		return context.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, "");
	}

	/**
	 * Stores value under key in the file.
	 */
	public static void set(Context context, String file, String key, String value) {
		// commit() writes synchronously before returning, so a get made right after sees the new
		// value.
		context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}
}
