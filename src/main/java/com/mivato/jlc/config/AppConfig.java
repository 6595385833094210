/*
 * Holds the app's fixed addresses and the download folder. It also works out the server URL from
 * an in-memory override, then a system property, then a built-in default.
 */
package com.mivato.jlc.config;

import android.os.Environment;

/**
 * Settings of the app read from several places.
 */
public final class AppConfig {

	/** Address of the shop's server when no other is set. */
	public static final String DEFAULT_SERVER_URL = "https://www.shop.example";

	/** System property that points a run at another server, e.g. a stub on this machine. */
	public static final String SERVER_URL_PROPERTY = "jlc.server.url";

	/** Sign-in site whose cookies the log-in keeps, when none is stored as "casDomain". */
	public static final String CAS_DOMAIN = "https://passport.shop.example";

	/** Folder that downloaded files (invoice PDFs ...) are saved in. */
	public static String downloadDir = Environment.getExternalStoragePublicDirectory(
			Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();

	/**
	 * Override set at run time; null or empty means fall back. It lives only in memory, so it is
	 * gone when the process ends.
	 */
	private static String serverUrl;

	private AppConfig() {
	}

	/**
	 * The server every request, upload and download goes to, without a trailing "/": the one set
	 * by {@link #setServerUrl}, else the system property {@link #SERVER_URL_PROPERTY}, else
	 * {@link #DEFAULT_SERVER_URL}.
	 */
	public static String getServerUrl() {
		String url = serverUrl;
		if (url == null || url.length() == 0) {
			// The property is read again on every call, so a change to it counts from the next
			// lookup on.
			url = System.getProperty(SERVER_URL_PROPERTY, DEFAULT_SERVER_URL);
		}
		while (url.endsWith("/")) {
			url = url.substring(0, url.length() - 1);
		}
		return url;
	}

	/**
	 * Points the app at another server; null goes back to the property or the default.
	 */
	public static void setServerUrl(String url) {
		serverUrl = url;
	}
}
