/*
 * Wraps the private "preference" SharedPreferences file: single values by key, the log-in fields
 * written in one commit, a fresh map of request params built from them, and copying the stored
 * cookie into the web view's CookieManager. Every read goes through getValue, so a missing key
 * reads as "", except the notice switch, which reads as "yes". saveAccountInfo writes the username
 * and password first and the log-in fields after, in two separate commits.
 */
package com.mivato.jlc.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.mivato.jlc.config.AppConfig;
import com.tencent.smtt.sdk.CookieManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's stored settings and log-in: customer_code, secret_code, serial_number and
 * access_key of the customer logged in, auto_login ("yes"/"no"), the sign-in cookie, the
 * remembered username and password, and other single values by key.
 */
public final class PreferenceUtil {

	/** Name of the SharedPreferences file. */
	public static final String FILE_NAME = "preference";

	/**
	 * Keys in the file; getUserParams also uses the first four as the param names it sends.
	 */
	public static final String CUSTOMER_CODE = "customer_code";
	public static final String SECRET_CODE = "secret_code";
	public static final String SERIAL_NUMBER = "serial_number";
	public static final String ACCESS_KEY = "access_key";
	public static final String AUTO_LOGIN = "auto_login";
	public static final String COOKIE = "cookie";
	public static final String USERNAME = "username";
	public static final String PASSWORD = "password";
	/** Whether the background service fetches notices ("yes"/"no"); on until set otherwise. */
	public static final String IS_NOTICE_OPEN = "is_notice_open";

	private PreferenceUtil() {
	}

	/**
	 * Looked up on every call rather than held; MODE_PRIVATE keeps the file to this app.
	 */
	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * The stored value of key, "" when none is stored ("yes" for the notice switch).
	 */
	public static String getValue(Context context, String key) {
		// The default depends on the key. For IS_NOTICE_OPEN a missing value reads "yes", so
		// notices stay on until "no" is stored; every other key falls back to "".
		return getPreferences(context).getString(key, IS_NOTICE_OPEN.equals(key) ? "yes" : "");
	}

	/**
	 * Stores value under key; null removes it.
	 */
	public static void putValue(Context context, String key, String value) {
		// commit() writes synchronously. A null value removes the key, after which getValue
		// returns the default again.
		getPreferences(context).edit().putString(key, value).commit();
	}

	/**
	 * Stores the log-in of a customer.
	 *
	 * @param autoLogin "yes" to log in on the next start without asking
	 */
	public static void saveLoginInfo(Context context, String autoLogin, String customerCode,
			String secretCode, String serialNumber, String accessKey) {
		// All five fields go through one editor and one commit, so they are written together.
		getPreferences(context).edit()
				.putString(AUTO_LOGIN, autoLogin)
				.putString(CUSTOMER_CODE, customerCode)
				.putString(SECRET_CODE, secretCode)
				.putString(SERIAL_NUMBER, serialNumber)
				.putString(ACCESS_KEY, accessKey)
				.commit();
	}

	/**
	 * Stores the log-in of a customer together with the username and password that the log-in
	 * form shows next time (a null password removes the stored one).
	 */
	public static void saveAccountInfo(Context context, String username, String password,
			String autoLogin, String customerCode, String secretCode, String serialNumber,
			String accessKey) {
		// Username and password get their own commit, and the log-in fields follow in a second one
		// through saveLoginInfo, so the two writes are not one atomic step.
		getPreferences(context).edit()
				.putString(USERNAME, username)
				.putString(PASSWORD, password)
				.commit();
		saveLoginInfo(context, autoLogin, customerCode, secretCode, serialNumber, accessKey);
	}

	/**
	 * The remembered "username" and "password", "" when none is stored.
	 */
	public static Map<String, String> getLoginInfo(Context context) {
		// Both entries come from getValue, so a missing one is "" rather than null.
		Map<String, String> info = new HashMap<String, String>();
		info.put(USERNAME, getValue(context, USERNAME));
		info.put(PASSWORD, getValue(context, PASSWORD));
		return info;
	}

	/**
	 * The log-in params that every request and upload sends: customer_code, secret_code,
	 * serial_number and access_key. The map is new on each call, so callers may add to it.
	 */
	public static Map<String, String> getUserParams(Context context) {
		// Values are never null: a key with nothing stored comes back as "" from getValue.
		Map<String, String> params = new HashMap<String, String>();
		params.put(CUSTOMER_CODE, getValue(context, CUSTOMER_CODE));
		params.put(SECRET_CODE, getValue(context, SECRET_CODE));
		params.put(SERIAL_NUMBER, getValue(context, SERIAL_NUMBER));
		params.put(ACCESS_KEY, getValue(context, ACCESS_KEY));
		return params;
	}

	/**
	 * Hands the stored sign-in cookie to the web views, so that pages opened in the app are
	 * logged in as the app is.
	 */
	public static void syncSession(Context context) {
		String cookie = getValue(context, COOKIE);
		// With no stored cookie there is nothing to hand over, so the CookieManager is left
		// untouched.
		if (cookie.length() == 0) {
			return;
		}
		// A domain stored under "casDomain" wins; when none is stored, the built-in CAS_DOMAIN is
		// used.
		String domain = getValue(context, "casDomain");
		if (domain.length() == 0) {
			domain = AppConfig.CAS_DOMAIN;
		}
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		// The stored cookie is one header-style string. It is split on ";" and each non-blank
		// piece is trimmed and set on its own, e.g. "a=1; b=2" sets "a=1" and "b=2".
		for (String pair : cookie.split(";")) {
			if (pair.trim().length() > 0) {
				cookieManager.setCookie(domain, pair.trim());
			}
		}
		// flush() pushes the cookies to persistent storage so that they are not held only in
		// memory.
		cookieManager.flush();
	}
}
