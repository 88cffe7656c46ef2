/*
 * Stand-in for Google Play services, which no registry serves: a device service and a map
 * renderer. It has only the members this app calls, plus what a run needs to look at or fire.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;

/** Answers from whether the Play services package is installed. */
public class GooglePlayServicesUtil {
	public static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

	/**
	 * Only checks that the package is installed, while the real check also reports outdated,
	 * disabled or invalid installs.
	 */
	public static int isGooglePlayServicesAvailable(Context context) {
		try {
			context.getPackageManager().getPackageInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0);
			return ConnectionResult.SUCCESS;
		} catch (PackageManager.NameNotFoundException e) {
			return ConnectionResult.SERVICE_MISSING;
		}
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		if (errorCode == ConnectionResult.SUCCESS) {
			return null;
		}
		return new AlertDialog.Builder(activity).setTitle("Google Play services")
				.setMessage("Google Play services are missing (error " + errorCode + ").")
				.setPositiveButton(android.R.string.ok, null).create();
	}
}
