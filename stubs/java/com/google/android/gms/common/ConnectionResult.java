/*
 * Stand-in for Google Play services, which no registry serves: a device service and a map
 * renderer. It has only the members this app calls, plus what a run needs to look at or fire.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

/** Outcome of a connection; the stand-in never offers a resolution. */
public class ConnectionResult {
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;

	private final int errorCode;

	public ConnectionResult(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public boolean hasResolution() {
		return false;
	}

	/**
	 * Always throws here, while the real method starts the resolution intent when the result
	 * carries one.
	 */
	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
		throw new IntentSender.SendIntentException("no resolution");
	}
}
