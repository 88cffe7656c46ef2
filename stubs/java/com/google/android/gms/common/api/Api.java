/*
 * Stand-in for Google Play services, which no registry serves: a device service and a map
 * renderer. It has only the members this app calls, plus what a run needs to look at or fire.
 */
package com.google.android.gms.common.api;

/** Names an API a client is built for. */
public final class Api {
	private final String name;

	public Api(String name) {
		this.name = name;
	}
}
