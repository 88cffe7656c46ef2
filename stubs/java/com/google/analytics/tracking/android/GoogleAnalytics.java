/*
 * Stand-in for Google Analytics v2, which no registry serves: an analytics service. It sends
 * nothing; it keeps the opt-out flag and the last view name a run can look at.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {
	private static GoogleAnalytics instance;
	private boolean appOptOut;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	public void setAppOptOut(boolean optOut) {
		appOptOut = optOut;
	}

	public boolean isAppOptOut() {
		return appOptOut;
	}
}
