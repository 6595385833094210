/*
 * Holds the latest version as Gson builds it from the 9101 reply, with updateDate parsed using the
 * dispatcher's yyyy-MM-dd HH:mm:ss pattern. It also reads the installed version from the package
 * manager.
 */
package com.mivato.jlc.model;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.Serializable;
import java.util.Date;

/**
 * The latest version of the app as the server reports it (request 9101), and the installed
 * version read from the package info.
 */
public class VersionInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * An Integer, so it is null when the reply has no versionCode, while the local code is a plain
	 * int.
	 */
	private Integer versionCode;
	private String versionName;
	private boolean forceUpdate;
	/** Size of the package in kilobytes. */
	private long fileSize;
	private Date updateDate;
	private String[] descriptions;

	public Integer getVersionCode() {
		return versionCode;
	}

	public String getVersionName() {
		return versionName;
	}

	/**
	 * Whether the installed version may no longer be used.
	 */
	public boolean isForceUpdate() {
		return forceUpdate;
	}

	public long getFileSize() {
		return fileSize;
	}

	public Date getUpdateDate() {
		return updateDate;
	}

	/**
	 * What the version brings, one line each.
	 */
	public String[] getDescriptions() {
		return descriptions;
	}

	/**
	 * versionCode of the installed package, 0 when it cannot be read.
	 */
	public static int getLocalVersionCode(Context context) {
		PackageInfo info = getPackageInfo(context);
		return (info == null) ? 0 : info.versionCode;
	}

	/**
	 * versionName of the installed package, "" when it cannot be read.
	 */
	public static String getLocalVersionName(Context context) {
		PackageInfo info = getPackageInfo(context);
		// A package may have no versionName, so null is also mapped to "".
		return (info == null || info.versionName == null) ? "" : info.versionName;
	}

	private static PackageInfo getPackageInfo(Context context) {
		try {
			// Flags 0 requests only the basic fields, which already include versionCode and
			// versionName.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
