/*
 * Reads details of the app's own package through the activity that AppContext currently reports:
 * the package name, version code, version name and display label. Each getter returns a fallback
 * instead of throwing for the failures it catches: null, -1 or an empty string.
 */
package com.lorrelio.android.device;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

import com.lorrelio.android.AppContext;

public class AppInfo {
	/**
	 * Returns null when the package name cannot be read, for example when no current activity
	 * exists and the call fails inside the try.
	 */
	public static String get_applicationid() {
		String _applicationid = null;
		Activity _activity = AppContext.getCurrentActivity();
		try {
			_applicationid = _activity.getPackageName();
		} catch (Exception e) {

		}
		return _applicationid;
	}

	/**
	 * Version code of this package, read from PackageInfo with no extra flags; stays -1 if the
	 * package lookup throws NameNotFoundException.
	 */
	public static int getVerCode() {
		int verCode = -1;
		Activity _activity = AppContext.getCurrentActivity();
		try {
			verCode = _activity.getPackageManager().getPackageInfo(_activity.getPackageName(), 0).versionCode;
		} catch (NameNotFoundException e) {
		}
		return verCode;
	}

	/**
	 * Starts as an empty string, so a failed lookup gives "" rather than null.
	 */
	public static String getVerName() {
		String verName = "";
		Activity _activity = AppContext.getCurrentActivity();
		try {
			verName = _activity.getPackageManager().getPackageInfo(_activity.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
		}
		return verName;
	}

	/**
	 * The label comes from ApplicationInfo.loadLabel, which resolves it through the
	 * PackageManager; any failure leaves the result null.
	 */
	public static String get_displayname() {
		String _displayname = null;
		Activity _activity = AppContext.getCurrentActivity();
		try {
			PackageManager packageManager = _activity.getPackageManager();
			ApplicationInfo applicationInfo = _activity.getApplicationInfo();
			_displayname = applicationInfo.loadLabel(packageManager).toString();
		} catch (Exception e) {

		}

		return _displayname;
	}
}
