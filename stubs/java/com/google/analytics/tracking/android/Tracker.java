/*
 * Stand-in for Google Analytics v2, which no registry serves: an analytics service. It sends
 * nothing; it keeps the opt-out flag and the last view name a run can look at.
 */
package com.google.analytics.tracking.android;

public class Tracker {
	private String lastView;

	public void sendView(String screenName) {
		lastView = screenName;
	}

	public String getLastView() {
		return lastView;
	}
}
